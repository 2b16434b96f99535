/*
 * Shared base type that MVVMBaseFragment's view model must extend; it adds nothing.
 */
package com.lanrania.lib_base.viewmodel

import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel()
