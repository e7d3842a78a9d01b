/*
 * Bridges SLF4J logging calls to Timber, using the logger's name as the Timber tag. Each level has
 * overloads that either send a message straight to log or first pass arguments through SLF4J's
 * MessageFormatter in formatAndLog. Level checks map each level to an Android priority and ask the
 * planted trees whether any would accept it. Calls that take a marker come from
 * MarkerIgnoringBase, which drops the marker and routes to these same methods.
 */
package timber.log;

import android.util.Log;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

class TimberLoggerAdapter extends MarkerIgnoringBase {
  private static final long serialVersionUID = -1227274521521287937L;

  /**
   * The name field is inherited from the SLF4J base class, and this value serves as both the tag
   * for output and the name passed to each tree's isLoggable check.
   */
  TimberLoggerAdapter(String name) {
    this.name = name;
  }

  private enum LogType {
    TRACE, DEBUG, INFO, WARN, ERROR
  }

  @Override
  public boolean isTraceEnabled() {
    return isLoggable(LogType.TRACE);
  }

  /**
   * The plain-message and throwable overloads go straight to log without an isLoggable check; only
   * the formatting overloads check first, which saves formatting work when no tree wants the
   * level.
   */
  @Override
  public void trace(String msg) {
    log(LogType.TRACE, msg, null);
  }

  @Override
  public void trace(String msg, Object arg) {
    formatAndLog(LogType.TRACE, msg, arg);
  }

  @Override
  public void trace(String msg, Object arg, Object arg2) {
    formatAndLog(LogType.TRACE, msg, arg, arg2);
  }

  @Override
  public void trace(String msg, Object... args) {
    formatAndLog(LogType.TRACE, msg, args);
  }

  @Override
  public void trace(String msg, Throwable throwable) {
    log(LogType.TRACE, msg, throwable);
  }

  @Override
  public boolean isDebugEnabled() {
    return isLoggable(LogType.DEBUG);
  }

  @Override
  public void debug(String msg) {
    log(LogType.DEBUG, msg, null);
  }

  @Override
  public void debug(String msg, Object arg) {
    formatAndLog(LogType.DEBUG, msg, arg);
  }

  @Override
  public void debug(String msg, Object arg, Object arg2) {
    formatAndLog(LogType.DEBUG, msg, arg, arg2);
  }

  @Override
  public void debug(String msg, Object... args) {
    formatAndLog(LogType.DEBUG, msg, args);
  }

  @Override
  public void debug(String msg, Throwable throwable) {
    log(LogType.DEBUG, msg, throwable);
  }

  @Override
  public boolean isInfoEnabled() {
    return isLoggable(LogType.INFO);
  }

  @Override
  public void info(String msg) {
    log(LogType.INFO, msg, null);
  }

  @Override
  public void info(String msg, Object arg) {
    formatAndLog(LogType.INFO, msg, arg);
  }

  @Override
  public void info(String msg, Object arg, Object arg2) {
    formatAndLog(LogType.INFO, msg, arg, arg2);
  }

  @Override
  public void info(String msg, Object... args) {
    formatAndLog(LogType.INFO, msg, args);
  }

  @Override
  public void info(String msg, Throwable throwable) {
    log(LogType.INFO, msg, throwable);
  }

  @Override
  public boolean isWarnEnabled() {
    return isLoggable(LogType.WARN);
  }

  @Override
  public void warn(String msg) {
    log(LogType.WARN, msg, null);
  }

  @Override
  public void warn(String msg, Object arg) {
    formatAndLog(LogType.WARN, msg, arg);
  }

  @Override
  public void warn(String msg, Object arg, Object arg2) {
    formatAndLog(LogType.WARN, msg, arg, arg2);
  }

  @Override
  public void warn(String msg, Object... args) {
    formatAndLog(LogType.WARN, msg, args);
  }

  @Override
  public void warn(String msg, Throwable throwable) {
    log(LogType.WARN, msg, throwable);
  }

  @Override
  public boolean isErrorEnabled() {
    return isLoggable(LogType.ERROR);
  }

  @Override
  public void error(String msg) {
    log(LogType.ERROR, msg, null);
  }

  @Override
  public void error(String msg, Object arg) {
    formatAndLog(LogType.ERROR, msg, arg);
  }

  @Override
  public void error(String msg, Object arg, Object arg2) {
    formatAndLog(LogType.ERROR, msg, arg, arg2);
  }

  @Override
  public void error(String msg, Object... args) {
    formatAndLog(LogType.ERROR, msg, args);
  }

  @Override
  public void error(String msg, Throwable throwable) {
    log(LogType.ERROR, msg, throwable);
  }

  /**
   * Returns true when at least one planted tree would log this name at the mapped priority. With
   * an empty forest the loop never runs and false is returned, so formatting calls then produce
   * nothing.
   */
  private boolean isLoggable(LogType type) {
    // Android log priorities: 2 verbose, 3 debug, 4 info, 5 warn, 6 error
    int priority;
    switch (type) {
    case TRACE:
      priority = Log.VERBOSE;
      break;
    case DEBUG:
      priority = Log.DEBUG;
      break;
    case WARN:
      priority = Log.WARN;
      break;
    case ERROR:
      priority = Log.ERROR;
      break;
    // INFO shares the default branch, so any level not listed above is treated as info.
    case INFO:
    default:
      priority = Log.INFO;
      break;
    }

    boolean loggable = false;
    for (Timber.Tree tree : Timber.forest()) {
      // The non-short-circuit |= asks every tree, even after one has already returned true.
      loggable |= tree.isLoggable(name, priority);
    }

    return loggable;
  }

  private void formatAndLog(LogType type, String msg, Object... args) {
    if (isLoggable(type)) {
      // When the last argument is a Throwable not consumed by a placeholder, MessageFormatter
      // returns it separately as the tuple's throwable. For example, warn("id={}", 7, ex) yields
      // the message "id=7" with ex passed on as the throwable.
      FormattingTuple tuple = MessageFormatter.arrayFormat(msg, args);
      log(type, tuple.getMessage(), tuple.getThrowable());
    }
  }

  private void log(LogType type, String msg, Throwable throwable) {
    // Timber.tag applies the name to the next log call, so the level call must follow it directly
    // in this method.
    Timber.Tree tree = Timber.tag(name);
    switch (type) {
    case TRACE:
      // Each branch uses the throwable-first overload only when a throwable exists, and the
      // message-only overload otherwise.
      if (throwable != null) {
        tree.v(throwable, msg);
      } else {
        tree.v(msg);
      }
      break;
    case DEBUG:
      if (throwable != null) {
        tree.d(throwable, msg);
      } else {
        tree.d(msg);
      }
      break;
    case WARN:
      if (throwable != null) {
        tree.w(throwable, msg);
      } else {
        tree.w(msg);
      }
      break;
    case ERROR:
      if (throwable != null) {
        tree.e(throwable, msg);
      } else {
        tree.e(msg);
      }
      break;
    case INFO:
    default:
      if (throwable != null) {
        tree.i(throwable, msg);
      } else {
        tree.i(msg);
      }
      break;
    }
  }
}
