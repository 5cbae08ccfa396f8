/*
 * Shows the country code list and writes the tapped country and its position into selectedCountry
 * on a view model shared with the host activity. Setup runs in onActivityCreated, which builds the
 * adapter, attaches it to the RecyclerView and observes the country list. Only a Success state
 * fills the list, while loading, empty and error leave it unchanged. Each Success then
 * re-subscribes to selectedCountry, so the list scrolls to the chosen position once items exist.
 */
package com.evnetia.oynakazan.presentation.ui.enterance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.ui.countrycode.CountryCodeViewModel
import com.evnetia.oynakazan.presentation.util.getFlagResourceId
import com.oynakazanapp.android.R
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class CountryCodesFragment : Fragment(), FragmentContainerStackManager.ContainerFragment {

    private lateinit var countryCodesAdapter: CountryCodesAdapter

    private val countryCodeViewModel: CountryCodeViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.country_codes_fragment, container,  false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A tap stores the selection, then asks the activity to reset its icon if it implements
        // IconController.
        countryCodesAdapter = CountryCodesAdapter(
            { model, position ->
                countryCodeViewModel.selectedCountry.value = Pair(model, position)
                (activity as? FragmentContainerStackManager.IconController)?.resetIcon()
            },
            {
                // Runs during binding and needs an attached fragment, since context is
                // force-unwrapped.
                getFlagResourceId(context!!, it)
            }
        )
        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            adapter = countryCodesAdapter
        }
        countryCodeViewModel.countryCodesLiveData.observe(this, Observer {
            when (it) {
                is UIResultState.Loading -> { }
                is UIResultState.Empty -> { }
                is UIResultState.Error -> { }
                is UIResultState.Success -> {
                    countryCodesAdapter.items = it.data
                    countryCodesAdapter.notifyDataSetChanged()
                    // Removing first keeps a second Success from stacking another observer, and
                    // the new observer gets the current value at once, so an earlier selection
                    // scrolls right away.
                    countryCodeViewModel.selectedCountry.removeObservers(this)
                    // Needs a non-null selection; a position beyond the list is skipped, so
                    // position 40 with 30 items does nothing.
                    countryCodeViewModel.selectedCountry.observe(this, Observer { item ->
                        if (item!!.second < countryCodesAdapter.itemCount)
                            requireView().findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(item.second)
                    })
                }
            }
        })

    }

}
