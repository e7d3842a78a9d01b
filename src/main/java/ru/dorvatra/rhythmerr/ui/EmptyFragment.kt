/*
 * A fragment that keeps BaseFragment's lifecycle behaviour and adds no view.
 */
package ru.dorvatra.rhythmerr.ui

class EmptyFragment : BaseFragment()
