/*
 * Base for fragments that pair a view binding with a BaseViewModel: the binding is made in
 * onCreateView, and the view model is made in onViewCreated ahead of the setup hooks.
 */
package com.lanrania.lib_base.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.lanrania.lib_base.viewmodel.BaseViewModel

/**
 * Like BaseFragment, and keeps createViewModel()'s result before initView runs.
 */
abstract class MVVMBaseFragment<VM : BaseViewModel, VB : ViewBinding> : Fragment() {
    lateinit var binding: VB
    lateinit var viewModel: VM

    abstract fun createViewModel(): VM

    abstract fun createViewBinding(): VB

    abstract fun initView(rootView: View?)

    abstract fun initData()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = createViewBinding()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // createViewModel runs on every onViewCreated, so viewModel is reassigned whenever the
        // view is recreated; it comes before initView, which may use it.
        viewModel = createViewModel()
        initView(view)
        initData()
    }
}
