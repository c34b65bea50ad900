/*
 * Suspends while animating the pager to the given page, until the scroll finishes.
 */
package ev.mana.lumetour.android.ui.create

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
