/*
 * Stand-in for the FragNav library (com.ncapdevi:frag-nav), which no registry here serves: only the
 * members the app calls. One back stack of fragments per tab, shown in one container; the top
 * fragment of the current tab is attached, every other one detached. The listeners are told of each
 * transaction and tab change.
 */
package com.ncapdevi.fragnav

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

class FragNavController(private val fragmentManager: FragmentManager, private val containerId: Int) {

    enum class TransactionType { PUSH, POP, REPLACE }

    interface TransactionListener {
        fun onTabTransaction(fragment: Fragment?, index: Int)
        fun onFragmentTransaction(fragment: Fragment?, transactionType: TransactionType)
    }

    interface RootFragmentListener {
        fun getNumberOfRootFragments(): Int
        fun getRootFragment(index: Int): Fragment
    }

    var transactionListener: TransactionListener? = null
    var rootFragmentListener: RootFragmentListener? = null

    private val stacks = ArrayList<ArrayList<Fragment>>()
    private var currentTab = 0

    private val currentStack get() = stacks[currentTab]

    val isRootFragment: Boolean
        get() = currentStack.size <= 1

    /** Builds the tabs' empty stacks and shows the root of [index]; saved state is not restored. */
    fun initialize(index: Int, savedInstanceState: Bundle?) {
        repeat(rootFragmentListener!!.getNumberOfRootFragments()) { stacks.add(ArrayList()) }
        switchTab(index)
    }

    fun switchTab(index: Int) {
        val transaction = fragmentManager.beginTransaction()
        if (stacks[currentTab].isNotEmpty()) transaction.detach(stacks[currentTab].last())
        currentTab = index
        if (currentStack.isEmpty()) {
            currentStack.add(rootFragmentListener!!.getRootFragment(index))
            transaction.add(containerId, currentStack.last())
        } else {
            transaction.attach(currentStack.last())
        }
        transaction.commitNow()
        transactionListener?.onTabTransaction(currentStack.last(), index)
    }

    fun pushFragment(fragment: Fragment) {
        fragmentManager.beginTransaction().detach(currentStack.last()).add(containerId, fragment).commitNow()
        currentStack.add(fragment)
        transactionListener?.onFragmentTransaction(fragment, TransactionType.PUSH)
    }

    fun replaceFragment(fragment: Fragment) {
        fragmentManager.beginTransaction().remove(currentStack.removeAt(currentStack.size - 1))
            .add(containerId, fragment).commitNow()
        currentStack.add(fragment)
        transactionListener?.onFragmentTransaction(fragment, TransactionType.REPLACE)
    }

    /** Removes the current tab's top fragment and shows the one below it; false at the tab's root. */
    fun popFragment(): Boolean {
        if (isRootFragment) return false
        fragmentManager.beginTransaction().remove(currentStack.removeAt(currentStack.size - 1))
            .attach(currentStack.last()).commitNow()
        transactionListener?.onFragmentTransaction(currentStack.last(), TransactionType.POP)
        return true
    }

    /** Pops the current tab down to its root fragment. */
    fun clearStack() {
        if (isRootFragment) return
        val transaction = fragmentManager.beginTransaction()
        while (currentStack.size > 1) transaction.remove(currentStack.removeAt(currentStack.size - 1))
        transaction.attach(currentStack.last()).commitNow()
        transactionListener?.onFragmentTransaction(currentStack.last(), TransactionType.POP)
    }
}
