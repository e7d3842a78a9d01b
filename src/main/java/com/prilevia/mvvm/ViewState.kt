package com.prilevia.mvvm

// marker
interface ViewState
