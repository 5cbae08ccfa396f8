/*
 * Coordinates fragment navigation across several containers, and each container keeps its own back
 * stack of screens on one FragmentManager. containerStack records the order in which containers
 * were visited. inContainerStackMap holds each container's screen stack, keyed by the container's
 * tag. selectContainer picks the top screen of a container, or its default screen, and hands it to
 * selectScreen. selectScreen builds one transaction that adds, shows, hides or removes fragments
 * according to the container's ContainerStackStrategy, commits it and then updates the stacks.
 * navigateBack reads both structures to pick the previous screen or container, and restoreStack
 * refills both before selecting the top container.
 */
package com.evnetia.oynakazan.presentation.navigation

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.animation.Interpolator
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.Transition
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import java.util.Stack

@Suppress("DEPRECATION")
class FragmentContainerStackManager(
    private val fragmentManager: FragmentManager,
    private val logger: AnalyticsTracker
) {
    /**
     * Order of visited containers, with the current one on top. pushContainer keeps each container
     * in it at most once. It is public so callers can save it and later pass it back to
     * restoreStack.
     */
    val containerStack: Stack<ContainerSpec> = Stack()
    /**
     * Screen stacks keyed by ContainerSpec.tag. updateInContainerStack only pushes screens whose
     * storeInStack is true, and it creates the stack on first use.
     */
    val inContainerStackMap: MutableMap<String, Stack<Screen>> = mutableMapOf()
    /**
     * Optional. Every notification uses a safe call, so with no listener set nothing is reported.
     */
    private var listener: StackChangeListener? = null

    interface StackChangeListener {
        fun onForward(container: ContainerSpec)
        fun onBack(container: ContainerSpec)
    }

    fun setContainerListener(listener: StackChangeListener?) {
        this.listener = listener
    }

    /**
     * Fragments are always looked up by screen.tag, which is the same tag addFragment passes to
     * transaction.add, so each screen tag must identify one fragment in this FragmentManager.
     */
    fun findFragment(screen: Screen): Fragment? {
        return fragmentManager.findFragmentByTag(screen.tag)
    }

    private fun isFragmentAdded(screen: Screen): Boolean {
        return fragmentManager.findFragmentByTag(screen.tag) != null
    }

    @SuppressLint("CommitTransaction")
    private fun addFragment(
        screen: Screen,
        container: ContainerSpec,
        fragment: Fragment,
        fragmentManagerTransaction: FragmentTransaction,
        isGoBack: Boolean,
    ): FragmentTransaction {
        var transaction = fragmentManagerTransaction
        // Every fragment this class touches must implement ContainerFragment.
        // InvalidFragmentException extends Throwable, not Exception, so the IllegalStateException
        // handlers in selectScreen never catch it and it reaches the caller.
        if (fragment !is ContainerFragment) {
            throw InvalidFragmentException()
        }
        // The enter animation is taken from the screen's go-back variant when isGoBack is true,
        // and from the normal one otherwise.
        fragment.setEnterTransition(
            createTransition(
                if (isGoBack) screen.enterTransitionGoBack else screen.enterTransition
            )
        )
        transaction = transaction.add(container.containerId, fragment, screen.tag)
        // Under ADD_REMOVE_BRING_TO_FRONT, the container's other screens that are not kept in a
        // stack are removed in the same transaction as the add. Stacked screens stay, because
        // selectScreen removes their fragments only when they are popped.
        if (container.inContainerStackStrategy == ContainerStackStrategy.ADD_REMOVE_BRING_TO_FRONT) {
            container.screens.filterNot { it.storeInStack }.forEach { sibling ->
                if (sibling.tag != screen.tag) {
                    val oldFragment = findFragment(sibling)
                    if (oldFragment != null) {
                        if (oldFragment !is ContainerFragment) {
                            throw InvalidFragmentException()
                        }
                        oldFragment.onBeforeRemove()
                        oldFragment.setExitTransition(
                            createTransition(
                                if (isGoBack) sibling.exitTransitionGoBack else sibling.exitTransition
                            )
                        )
                        transaction = transaction.remove(oldFragment)
                    }
                }
            }
            return transaction
        }
        return transaction
    }

    @SuppressLint("CommitTransaction")
    private fun removeFragment(
        screen: Screen,
        fragment: Fragment,
        fragmentManagerTransaction: FragmentTransaction,
        isGoBack: Boolean,
    ): FragmentTransaction {
        var transaction = fragmentManagerTransaction
        if (fragment !is ContainerFragment) {
            throw InvalidFragmentException()
        }
        // The callback runs while the transaction is still being built, before any commit, so it
        // fires even if the commit later fails.
        fragment.onBeforeRemove()
        fragment.setExitTransition(
            createTransition(
                if (isGoBack) screen.exitTransitionGoBack else screen.exitTransition
            )
        )
        transaction = transaction.remove(fragment)
        return transaction
    }

    @SuppressLint("CommitTransaction")
    private fun showFragment(
        screen: Screen,
        fragment: Fragment,
        fragmentManagerTransaction: FragmentTransaction,
        isGoBack: Boolean,
    ): FragmentTransaction {
        var transaction = fragmentManagerTransaction
        if (fragment !is ContainerFragment) {
            throw InvalidFragmentException()
        }
        // Like onBeforeRemove, this runs before commit, so the fragment is not yet visible when it
        // is called.
        fragment.onBeforeShow()
        fragment.setEnterTransition(
            createTransition(
                if (isGoBack) screen.enterTransitionGoBack else screen.enterTransition
            )
        )
        transaction = transaction.show(fragment)
        return transaction
    }

    @SuppressLint("CommitTransaction")
    private fun hideFragments(
        container: ContainerSpec,
        screen: Screen,
        fragmentManagerTransaction: FragmentTransaction,
        isGoBack: Boolean,
    ): Pair<FragmentTransaction, List<ContainerFragment>> {
        // Collects every sibling that gets hidden, so the caller can call onAfterHide on each one
        // once the transaction has been committed.
        var transaction = fragmentManagerTransaction
        val containerFragments = mutableListOf<ContainerFragment>()
        // Every other screen of the container that has a fragment is hidden, whether or not it is
        // in the stack, so only the selected screen stays visible.
        container.screens.forEach { sibling ->
            if (sibling.tag != screen.tag) {
                val oldFragment = findFragment(sibling)
                if (oldFragment != null) {
                    if (oldFragment !is ContainerFragment) {
                        throw InvalidFragmentException()
                    }
                    containerFragments.add(oldFragment)
                    oldFragment.onBeforeRemove()
                    oldFragment.setExitTransition(
                        createTransition(
                            if (isGoBack) sibling.exitTransitionGoBack else sibling.exitTransition
                        )
                    )
                    transaction = transaction.hide(oldFragment)
                }
            }
        }
        return Pair(transaction, containerFragments.toList())
    }

    // Updates the stack of the container by its strategy; returns the screens popped above it.
    private fun updateInContainerStack(
        screen: Screen,
        container: ContainerSpec,
        isGoBack: Boolean,
    ): List<Screen> {
        // Screens with storeInStack false never enter a stack, so nothing is popped for them.
        if (!screen.storeInStack) return emptyList()
        val stack = inContainerStackMap[container.tag] ?: Stack()
        if (container.inContainerStackStrategy == ContainerStackStrategy.ADD_REMOVE_BRING_TO_FRONT ||
            container.inContainerStackStrategy == ContainerStackStrategy.SHOW_HIDE_BRING_TO_FRONT
        ) {
            val poppedScreens = mutableListOf<Screen>()
            // Pops down to and including the screen, then pushes it back on top. With stack [A, B,
            // C] and C on top, selecting A pops C and B into poppedScreens, then pops A. The
            // result is [A], and [C, B] is returned for removal.
            if (stack.contains(screen)) {
                do {
                    val poppedScreen = stack.pop()
                    if (screen == poppedScreen) break
                    poppedScreens.add(poppedScreen)
                } while (true)
            }
            stack.push(screen)
            inContainerStackMap[container.tag] = stack

            return poppedScreens
        }
        // Going back pops the top whatever screen was passed, and going forward always pushes,
        // even a duplicate. Stack.pop on an empty stack throws EmptyStackException, so a go-back
        // needs at least one entry.
        if (container.inContainerStackStrategy == ContainerStackStrategy.ADD_TO_TOP_REMOVE) {
            if (isGoBack) {
                stack.pop()
            } else {
                stack.push(screen)
            }
            inContainerStackMap[container.tag] = stack

            return emptyList()
        }
        // Going forward pushes only when the top tag differs, ignoring case. With top "Home",
        // selecting "home" leaves the stack unchanged.
        if (container.inContainerStackStrategy == ContainerStackStrategy.ADD_REMOVE_SINGLE_TOP) {
            if (isGoBack) {
                stack.pop()
            } else {
                if (stack.isEmpty()) {
                    stack.push(screen)
                } else if (!stack.last().tag.equals(screen.tag, true)) {
                    stack.push(screen)
                }
            }
            inContainerStackMap[container.tag] = stack
        }
        return emptyList()
    }

    /**
     * When the container is already present, everything above it is popped along with the
     * container itself, and then it is pushed again. With [X, Y, Z], pushing Y pops Z and Y, which
     * leaves [X], and then gives [X, Y].
     */
    private fun pushContainer(container: ContainerSpec) {
        if (containerStack.isEmpty()) {
            containerStack.push(container)
        } else if (containerStack.contains(container)) {
            while (true) {
                if (container == containerStack.pop()) break
            }
            containerStack.push(container)
        } else {
            containerStack.push(container)
        }
    }

    /**
     * Selects the container through containerSelector, moves it to the top of containerStack and
     * shows the screen on top of its stack. If that stack is empty, it shows the default screen
     * instead.
     */
    fun selectContainer(
        container: ContainerSpec,
        containerSelector: ContainerSelector,
        fragmentCreator: FragmentCreator,
        bundle: Bundle? = null,
        isAlreadySelected: Boolean = false,
        goBack: Boolean = false,
    ) {
        // Passes a null selector, so selectScreen neither pushes the container again nor notifies
        // the listener. This method sends the single notification at the end.
        val selectContainerAction = { isBackSelected: Boolean ->
            val inTags =  inContainerStackMap[container.tag]
            if (inTags?.isNotEmpty() == true) {
                selectScreen(
                    inTags.peek(),
                    container,
                    null,
                    fragmentCreator,
                    bundle,
                    isBackSelected,
                    goBack
                )
            } else {
                selectScreen(
                    container.defaultScreen,
                    container,
                    null,
                    fragmentCreator,
                    bundle,
                    isBackSelected,
                    goBack
                )
            }
        }
        // The selector always runs first, before containerStack is checked or changed.
        containerSelector.select(container)
        // Containers are matched by tag here but by equality in pushContainer.
        val isTagAtTopOfStack = if (containerStack.isEmpty()) false
        else containerStack.peek().tag == container.tag
        // A back selection is re-selecting the container already on top, unless the caller marks
        // it as already selected. restoreStack sets that flag so a restore counts as forward.
        val isBackSelected = isTagAtTopOfStack && !isAlreadySelected
        // A container already on top is not pushed again. Any other container goes through
        // pushContainer, which drops the containers above it if it was already present.
        if (isTagAtTopOfStack) {
            selectContainerAction(isBackSelected)
        } else {
            pushContainer(container)
            selectContainerAction(isBackSelected)
        }

        // Reached after the screen has been selected. A re-selection of the top container reports
        // onBack, and everything else, including a restore or a go-back to an older container,
        // reports onForward.
        if (isBackSelected) {
            listener?.onBack(container)
        } else {
            listener?.onForward(container)
        }
    }

    /**
     * Shows a screen in three cases: it is in the container's stack, it has a fragment but is not
     * in the stack, or it has neither. Each case builds and commits one transaction that follows
     * the container's strategy, calls the fragment's callbacks and updates the stack.
     */
    fun selectScreen(
        screen: Screen,
        container: ContainerSpec,
        containerSelector: ContainerSelector? = null,
        fragmentCreator: FragmentCreator,
        bundle: Bundle? = null,
        isBackSelected: Boolean = false,
        goBack: Boolean = false
    ) {
        // Shared by both in-stack branches below. fragmentExisted tells whether the fragment was
        // already in the FragmentManager before this call or was only just added with commitNow.
        val selectScreenAction = { fragmentExisted: Boolean
            ->
            val stack = inContainerStackMap[container.tag]
            val isTagAtTopOfStack = stack?.peek()?.tag?.equals(screen.tag, ignoreCase = false) == true
            if (isTagAtTopOfStack) {
                // The stack top is compared case-sensitively here, unlike ADD_REMOVE_SINGLE_TOP.
                // The !! relies on the fragment either having existed already or having just been
                // added with commitNow.
                val newFragment = findFragment(screen)!!
                // The screen is on top and already visible, so no transaction is needed and only
                // the callback runs. It is onBackSelected when isBackSelected is set, and
                // onSelected otherwise.
                if (fragmentExisted && !newFragment.isHidden) {
                    if (isBackSelected) {
                        (newFragment as ContainerFragment).onBackSelected()
                    } else {
                        (newFragment as ContainerFragment).onSelected()
                    }
                } else {
                    // Under SHOW_HIDE_BRING_TO_FRONT, siblings are hidden and the fragment is
                    // shown only if it is hidden. Other strategies skip the transaction and go
                    // straight to onSelected.
                    if (container.inContainerStackStrategy == ContainerStackStrategy.SHOW_HIDE_BRING_TO_FRONT) {
                        var fragmentManagerTransaction = fragmentManager.beginTransaction()
                        val pair = hideFragments(container, screen, fragmentManagerTransaction, goBack)
                        fragmentManagerTransaction = pair.first
                        try {
                            (if (newFragment.isHidden) {
                                showFragment(
                                    screen,
                                    newFragment,
                                    fragmentManagerTransaction,
                                    goBack
                                )
                            } else {
                                fragmentManagerTransaction
                            }).commit()
                        } catch (e: IllegalStateException) {
                            val errorBundle = Bundle()
                            errorBundle.putString("exception", formatThrowable(e))
                            errorBundle.putString("caller", "selectFragmentOfContainer->selectScreen")
                            errorBundle.putString("data", "containerTag:$container, inContainerTag: $screen, goBack:$goBack, isTagAtTopOfStack:$isTagAtTopOfStack")
                            logger.trackStatefulEvent("fragment_container", errorBundle, ResultState.Failed)
                        }
                        // The hidden siblings receive onAfterHide once the commit has been
                        // attempted.
                        val oldFragments = pair.second
                        oldFragments.forEach {
                            it.onAfterHide()
                        }
                    }
                    (newFragment as ContainerFragment).onSelected()
                }
            } else {
                // The screen is in the stack but not on top. For the bring-to-front strategies
                // this moves it up and returns the screens that were above it.
                val list = updateInContainerStack(screen, container, goBack)
                val newFragment = findFragment(screen)!!
                // The target fragment is shown and every sibling hidden in one transaction, so the
                // switch happens in a single step.
                if (container.inContainerStackStrategy == ContainerStackStrategy.SHOW_HIDE_BRING_TO_FRONT) {
                    var fragmentManagerTransaction = fragmentManager.beginTransaction()
                    fragmentManagerTransaction = showFragment(screen, newFragment, fragmentManagerTransaction, goBack)
                    val pair = hideFragments(container, screen, fragmentManagerTransaction, goBack)
                    fragmentManagerTransaction = pair.first
                    try {
                        fragmentManagerTransaction.commit()
                    } catch (e: IllegalStateException) {
                        val errorBundle = Bundle()
                        errorBundle.putString("exception", formatThrowable(e))
                        errorBundle.putString("caller", "selectFragmentOfContainer->selectScreen")
                        errorBundle.putString("data", "containerTag:$container, inContainerTag: $screen, goBack:$goBack, isTagAtTopOfStack:$isTagAtTopOfStack, inContainerStackStrategy:${container.inContainerStackStrategy}")
                        logger.trackStatefulEvent("fragment_container", errorBundle, ResultState.Failed)
                    }
                    val oldFragments = pair.second
                    oldFragments.forEach {
                        it.onAfterHide()
                    }
                } else if (container.inContainerStackStrategy == ContainerStackStrategy.ADD_REMOVE_BRING_TO_FRONT) {
                    var fragmentManagerTransaction = fragmentManager.beginTransaction()
                    // Removes the fragments of the screens popped above the target. With stack [A,
                    // B, C], selecting A gets [C, B] back, and both fragments are removed.
                    list.forEach { popped ->
                        val fragment = this.findFragment(popped)
                        if (fragment != null) {
                            fragmentManagerTransaction = removeFragment(popped, fragment, fragmentManagerTransaction, goBack)
                        }
                    }
                    // Skips the commit when no popped screen had a fragment.
                    if (!fragmentManagerTransaction.isEmpty) {
                        try {
                            fragmentManagerTransaction.commit()
                        } catch (e: IllegalStateException) {
                            val errorBundle = Bundle()
                            errorBundle.putString("exception", formatThrowable(e))
                            errorBundle.putString("caller", "selectFragmentOfContainer->selectScreen")
                            errorBundle.putString("data", "containerTag:$container, inContainerTag: $screen, goBack:$goBack, isTagAtTopOfStack:$isTagAtTopOfStack, inContainerStackStrategy:${container.inContainerStackStrategy}")
                            logger.trackStatefulEvent("fragment_container", errorBundle, ResultState.Failed)
                        }
                    }
                }
                (newFragment as ContainerFragment).onSelected()
            }
        }

        // A direct call with a selector moves and selects the container itself, and sends the
        // listener notification at the end. Calls from selectContainer pass null and skip both.
        if (containerSelector != null) {
            pushContainer(container)
            containerSelector.select(container)
        }

        val stack = inContainerStackMap[container.tag]
        // Membership uses Screen equality here, while fragment lookups use the tag.
        val isTagInStack = stack?.isNotEmpty() == true && stack.contains(screen)
        val isFragmentExistInFM = this.isFragmentAdded(screen)
        if (isTagInStack) {
            // The screen is in the stack but has no fragment, as when restoreStack has refilled
            // the stacks. The fragment is recreated and added at once (commitNow), so the shared
            // action that runs next with fragmentExisted false finds it.
            if (isFragmentExistInFM) {
                selectScreenAction(true)
            } else {
                try {
                    val newFragment = fragmentCreator.create(screen, bundle).first
                    val fragmentManagerTransaction = fragmentManager.beginTransaction()
                    addFragment(
                        screen,
                        container,
                        newFragment,
                        fragmentManagerTransaction,
                        goBack
                    ).commitNow()
                } catch (e: IllegalStateException) {
                    val errorBundle = Bundle()
                    errorBundle.putString("exception", formatThrowable(e))
                    errorBundle.putString("caller", "selectFragmentOfContainer")
                    errorBundle.putString("data", "containerTag:$container, inContainerTag: $screen, goBack:$goBack, isTagInStack:$isTagInStack, isFragmentExistInFM:$isFragmentExistInFM")
                    logger.trackStatefulEvent("fragment_container", errorBundle, ResultState.Failed)
                }
                // Runs even when the add above failed and was logged. In that case findFragment
                // inside the action finds nothing.
                selectScreenAction(false)
            }
        } else if (isFragmentExistInFM) {
            if (container.inContainerStackStrategy == ContainerStackStrategy.SHOW_HIDE_BRING_TO_FRONT) {
                val newFragment = this.findFragment(screen)!!
                var fragmentManagerTransaction = fragmentManager.beginTransaction()
                fragmentManagerTransaction = showFragment(screen, newFragment, fragmentManagerTransaction, goBack)
                val pair = hideFragments(container, screen, fragmentManagerTransaction, goBack)
                fragmentManagerTransaction = pair.first
                try {
                    fragmentManagerTransaction.commit()
                } catch (e: IllegalStateException) {
                    val errorBundle = Bundle()
                    errorBundle.putString("exception", formatThrowable(e))
                    errorBundle.putString("caller", "selectFragmentOfContainer")
                    errorBundle.putString("data", "containerTag:$container, inContainerTag: $screen, goBack:$goBack, isTagInStack:$isTagInStack, isFragmentExistInFM:$isFragmentExistInFM, inContainerStackStrategy:${container.inContainerStackStrategy}")
                    logger.trackStatefulEvent("fragment_container", errorBundle, ResultState.Failed)
                }
                val oldFragments = pair.second
                oldFragments.forEach {
                    it.onAfterHide()
                }
                (newFragment as ContainerFragment).onSelected()
            }
            updateInContainerStack(screen, container, goBack)
        } else {
            // No fragment exists yet. The Screen returned with the new fragment is ignored, and
            // the fragment is added under screen.tag.
            val newFragment = fragmentCreator.create(screen, bundle).first
            var fragmentManagerTransaction = fragmentManager.beginTransaction()
            fragmentManagerTransaction = addFragment(screen, container, newFragment, fragmentManagerTransaction, goBack)
            var oldFragments = listOf<ContainerFragment>()
            // For ADD_REMOVE_BRING_TO_FRONT, addFragment has already removed the siblings that are
            // not stacked, so nothing more is queued.
            if (container.inContainerStackStrategy == ContainerStackStrategy.SHOW_HIDE_BRING_TO_FRONT) {
                val pair = hideFragments(container, screen, fragmentManagerTransaction, goBack)
                fragmentManagerTransaction = pair.first
                oldFragments = pair.second
            } else if (container.inContainerStackStrategy == ContainerStackStrategy.ADD_REMOVE_BRING_TO_FRONT) {
            }
            try {
                fragmentManagerTransaction.commit()
            } catch (e: IllegalStateException) {
                val errorBundle = Bundle()
                errorBundle.putString("exception", formatThrowable(e))
                errorBundle.putString("caller", "selectFragmentOfContainer")
                errorBundle.putString("data", "containerTag:$container, inContainerTag: $screen, goBack:$goBack, isTagInStack:$isTagInStack, isFragmentExistInFM:$isFragmentExistInFM, inContainerStackStrategy:${container.inContainerStackStrategy}")
                logger.trackStatefulEvent("fragment_container", errorBundle, ResultState.Failed)
            }
            oldFragments.forEach {
                it.onAfterHide()
            }
            (newFragment as ContainerFragment).onSelected()
            // The stack is updated only after the commit and callbacks, so during onSelected the
            // stack still holds its previous state.
            updateInContainerStack(screen, container, goBack)
        }
        // Uses the isBackSelected parameter, which is false by default.
        if (containerSelector != null) {
            if (isBackSelected) {
                listener?.onBack(container)
            } else {
                listener?.onForward(container)
            }
        }
    }

    // Navigate back - returns true if successful, false if no back navigation possible
    fun navigateBack(
        containerSelector: ContainerSelector,
        fragmentCreator: FragmentCreator
    ): Boolean {
        // With no container visited, there is nothing to go back to.
        if (containerStack.isEmpty()) {
            return false
        }

        val currentContainer = containerStack.peek()
        val currentInStack = inContainerStackMap[currentContainer.tag]
        // True only when the current container's stack holds two or more screens.
        val hasMultipleScreensInStack = currentInStack?.size != null && currentInStack.size > 1

        // A lone container with one screen or none falls through and returns false. So does any
        // container stack where the search below finds no non-empty stack.
        if (containerStack.size == 1 || hasMultipleScreensInStack) {
            if (hasMultipleScreensInStack) {
                // The screen below the top. Passing goBack true makes updateInContainerStack pop
                // the top screen. With [A, B], selecting A under a bring-to-front strategy leaves
                // [A] and removes or hides B's fragment.
                val previousInContainer = currentInStack!![currentInStack.size - 2]
                // Navigate back within current container
                selectScreen(
                    screen = previousInContainer,
                    container = currentContainer,
                    containerSelector = null,
                    fragmentCreator = fragmentCreator,
                    bundle = null,
                    isBackSelected = false,
                    goBack = true
                )
                return true
            }
        } else {
            // Navigate back to previous container
            for (i in containerStack.size - 2 downTo 0) {
                // Containers whose screen stack is empty are skipped. With [X, Y, Z], where Y's
                // stack is empty, X is chosen, and pushContainer then trims containerStack to [X].
                if (inContainerStackMap[containerStack[i].tag]?.isNotEmpty() == true) {
                    // The chosen container is not on top, so selectContainer reports onForward to
                    // the listener, not onBack.
                    selectContainer(
                        container = containerStack[i],
                        containerSelector = containerSelector,
                        fragmentCreator = fragmentCreator,
                        goBack = true
                    )
                    return true
                }
            }
        }

        return false
    }

    /**
     * Restores the back stack of the active application.
     *
     * @param containerStackRestored a ContainerSpec stack, as saved from containerStack
     * @param inContainerStackMapRestored a map of Screen stacks, as saved from inContainerStackMap
     * @param containerSelector a ContainerSelector that assures container's that will be create/select
     * @param fragmentCreator a FragmentCreator that will be provide Fragment and Fragment's tag
     */
    fun restoreStack(
        containerStackRestored: Stack<ContainerSpec>,
        inContainerStackMapRestored: MutableMap<String, Stack<Screen>>,
        containerSelector: ContainerSelector,
        fragmentCreator: FragmentCreator
    ) {
        // Both saved structures must be non-empty. Otherwise the attempt is logged as Cancelled
        // and a RuntimeException is thrown before any state changes.
        if (containerStackRestored.isEmpty() || inContainerStackMapRestored.isEmpty())  {
            logger.trackStatefulEvent(
                "fragment_container",
                bundleOf(
                    "caller" to "restoreStack",
                    "data" to "containerStackRestored.isEmpty: " + containerStackRestored.isEmpty() +
                            "inContainerStackMapRestored.isEmpty(): " + inContainerStackMapRestored.isEmpty()
                ),
                ResultState.Cancelled
            )
            throw RuntimeException("You can not use #restoreStack() with empty stack states")
        }

        this.containerStack.clear()
        // Iterating a java.util.Stack runs from bottom to top, so pushing in that order keeps the
        // saved order, with the saved top still on top.
        for (i in containerStackRestored) {
            this.containerStack.push(i)
        }
        inContainerStackMap.clear()
        // The same Stack objects from the restored map are stored here, so later navigation
        // changes them in place.
        for (i in inContainerStackMapRestored) {
            inContainerStackMap[i.key] = i.value
        }
        val container = containerStack.peek()
        // isAlreadySelected true makes the re-selection count as forward. selectScreen then finds
        // the top screen in its stack without a fragment, and recreates it.
        selectContainer(container, containerSelector, fragmentCreator, null, true)
    }

    /**
     * Uses Fragment Tag
     */
    fun interface FragmentCreator {

        /**
         * Builds the fragment for a screen. This class uses only the Fragment in the pair, which
         * must implement ContainerFragment and is added under screen.tag.
         */
        fun create(screen: Screen, bundle: Bundle?): Pair<Fragment, Screen>
    }

    fun interface ContainerSelector {

        /**
         * Called on every selectContainer, and by selectScreen when a selector is passed. It runs
         * before any fragment transaction for that selection.
         */
        fun select(container: ContainerSpec)
    }

    /**
     * The back mode according to fragment stack.
     */
    enum class BackMode {
        BACK
    }

    /**
     * Optional interface to update your back navigation icon
     */
    interface IconController {

        fun showIcon(visibility: Boolean = true, mode: BackMode)

        fun resetIcon()
    }

    /**
     * Provides lifecycle callbacks for your fragments.
     * These are optional methods that can be overridden.
     */
    interface ContainerFragment {

        /**
         * Called before the fragment is shown.
         */
        fun onBeforeShow() {}

        /**
         * Called before the fragment is removed or hidden.
         */
        fun onBeforeRemove() {}

        /**
         * Called after the fragment has been hidden.
         */
        fun onAfterHide() {}

        /**
         * Called after the fragment has been selected.
         */
        fun onSelected() {}

        /**
         * Called when the visible fragment is selected again as a back selection.
         */
        fun onBackSelected() {}
    }

    sealed class ContainerTransition {
        class TimedTransition(val duration: Long, val interpolator: Interpolator) : ContainerTransition()
        class SlideTransition(val duration: Long, val interpolator: Interpolator, val slideEdge: Int) : ContainerTransition()
    }

    /**
     * A TimedTransition becomes a Fade and a SlideTransition becomes a Slide, each with the given
     * duration and interpolator. The sealed class makes the when exhaustive.
     */
    fun createTransition(transition: ContainerTransition): Transition {
        return when (transition) {
            is ContainerTransition.TimedTransition -> Fade().apply {
                this.setDuration(transition.duration)
                this.setInterpolator(transition.interpolator)
            }
            is ContainerTransition.SlideTransition -> Slide().apply {
                this.setDuration(transition.duration)
                this.setInterpolator(transition.interpolator)
                // slideEdge is passed straight to Slide.setSlideEdge, which accepts Gravity edge
                // values.
                this.setSlideEdge(transition.slideEdge)
            }
        }
    }

    /**
     * Thrown when a fragment does not implement [ContainerFragment].
     */
    class InvalidFragmentException : Throwable()
}
