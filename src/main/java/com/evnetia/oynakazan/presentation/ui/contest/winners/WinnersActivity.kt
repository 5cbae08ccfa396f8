/*
 * Displays contest winners from two intent extras, "contest_stages" and "winner_list", in a
 * RecyclerView. onCreate creates the adapter and attaches it, then starts a coroutine tied to job.
 * That coroutine fills stages and winnerRows, combines them into profiles through
 * buildStageProfiles, and gives the result to the adapter. If either parsed list is empty, the
 * user sees an error toast and the activity closes.
 */
package com.evnetia.oynakazan.presentation.ui.contest.winners

import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.evnetia.oynakazan.domain.model.ContestStageItem
import com.evnetia.oynakazan.presentation.base.ScopedActivity
import com.evnetia.oynakazan.presentation.ui.finishActivity
import com.oynakazanapp.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.viewModel

class WinnersActivity : ScopedActivity() {

    private val winnersViewModel by viewModel<WinnersViewModel>()
    /**
     * Both lists start empty and are reassigned only inside the coroutine. They are not reused
     * after onCreate.
     */
    private var stages = listOf<ContestStageItem>()
    private var winnerRows = listOf<List<String>>()
    private lateinit var adapter: WinnersAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.winners_fragment)
        // The lateinit adapter must exist before the coroutine starts, because the coroutine later
        // writes adapter.items.
        adapter = WinnersAdapter()
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            adapter = this@WinnersActivity.adapter
        }
        // Parse in the background, then switch to the main thread for UI work
        launch(Dispatchers.IO + job) {
            stages = winnersViewModel.parseContestStages(
                intent.getStringExtra("contest_stages") ?: ""
            )
            winnerRows = winnersViewModel.parseWinnerLists(
                intent.getStringExtra("winner_list") ?: ""
            )
            // Both lists are needed to build profiles, so one empty list is enough to abort.
            if (stages.isEmpty() || winnerRows.isEmpty()) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@WinnersActivity, getString(R.string.error), Toast.LENGTH_SHORT).show()
                    finishActivity()
                }
            } else {
                val profiles = winnersViewModel.buildStageProfiles(stages, winnerRows)
                withContext(Dispatchers.Main) {
                    adapter.items = profiles
                }
            }
        }
    }

}
