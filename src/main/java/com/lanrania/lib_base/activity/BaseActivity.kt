/*
 * Base for activities built on view binding: onCreate assigns binding before either setup hook
 * runs, so initView and initData may both use it, but nothing may read binding before onCreate.
 */
package com.lanrania.lib_base.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBinding

/**
 * Shows createViewBinding()'s root, then runs initView and initData once per creation.
 */
abstract class BaseActivity<VB : ViewBinding> : FragmentActivity() {
    lateinit var binding: VB

    abstract fun createViewBinding(): VB

    abstract fun initView()

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = createViewBinding()
        setContentView(binding.root)
        initView()
        initData()
    }
}
