package com.renratia.mobile.symphony.ui.controllers.impl;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.tasks.RuleListTask;
import com.renratia.mobile.symphony.tasks.SaveRuleTask;
import com.renratia.mobile.symphony.tasks.UpdateListTask;
import com.renratia.mobile.symphony.tasks.handlers.ISaveRuleTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.SymphonyItemListTaskHandler;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.activities.RulesActivity;
import com.renratia.mobile.symphony.ui.controllers.IListController;
import com.renratia.mobile.symphony.ui.controllers.IScrollController;
import com.renratia.mobile.symphony.ui.controllers.IUpdateController;
import com.renratia.mobile.symphony.ui.impl.RulesListAdapter;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;

/**
 * Controls the rule list screen. It loads rules through RuleListTask, filters them by the saved
 * search text, sends a state change through SaveRuleTask when a rule is clicked, and fetches again
 * after the delay set by the rules refresh setting.
 */
public class RulesController extends SymphonyControllerBase<RulesActivity> implements IScrollController, IListController<IRule>, IUpdateController, ISaveRuleTaskHandler {

    /*
     * Member Variables
     */
    private RulesListAdapter      m_adapter           = null;
    /**
     * Holds the pending one-shot refresh, or null when none is scheduled. A cancelled Timer cannot
     * be reused, so a new one is created each time.
     */
    private Timer                 m_updateRulesTimer  = null;


    /*
     * Constructors
     */
    public RulesController(RulesActivity activity) {
        super(activity);
        Log.d("Symphony", "RulesController::RulesController() - Initialization complete.");
    }


    /*
     * Overrides & Interface Implementations
     */
    public void saveState() {

        // When our rule list pauses, we want to stop the timer if
        // we have one going for the update cycle
        stopUpdateRulesTimer();

        // With the adapter dropped, onRotate has nothing to reattach until the next
        // handleListSuccess.
        m_adapter = null;
        
        super.saveState();
    }
    

    public void loadState() {
        super.loadState();

        // Save the current connection
        IServerConnection connection = getCurrentConnection();
        RulesActivity activity = getActivity();

        // If there is no connection active, we have to go to the connection screen.
        if(connection==null) {
            Intent intent = new Intent(activity, ConnectionsActivity.class);
            // No rules are loaded in this branch. The connection screen is opened with request
            // code 2 instead.
            activity.startActivityForResult(intent, 2);
        }
        else {
            activity.setTitle(R.string.rulesTitle);

            // Get the list of rule data from the application
            ArrayList<IRule> rules = getApplication().getRules();

            // If we do not have any rule data we have to go fetch it.
            if(rules==null) {
                // Only null means nothing is cached, as after refresh. An empty list is passed on
                // and shown as is.
                loadRules();
            }
            // Otherwise, display what we have right away.
            else {
                handleListSuccess(rules);
            }
        }
    }


    public void refresh(boolean broadcast) {
        Log.d("Symphony","RulesController::refresh() - Refreshing rule list");

        ISymphonyApplication app = getApplication();

        // Clear our scroll position
        app.setRulesScrollPosition(0);

        // If we are currently in the middle of searching, then
        // do a search
        String search = app.getRulesSearchCriteria();
        // A broadcast refresh always reloads, even during a search. A user refresh during a search
        // only reopens the search dialog and keeps the cached rules.
        if(search!=null && search.length()!=0 && broadcast==false) {
            onSearchClicked();
        }
        // We want to compelely reload the data
        else {

            // Reset our Application's rule data
            app.setRules(null);

            // Reset the list adapter
            m_adapter = null;

            // Load the relevant rules
            loadRules();
        }
     }


    public void update() {
        Log.d("Symphony","RulesController::update() - Updating rule data");
        // Results arrive through handleListSuccess or handleListFailure. No loading dialog is
        // shown from here.
        new RuleListTask(new SymphonyItemListTaskHandler<IRule>(this)).execute(getConnectionManager());
    }


    private void loadRules() {
        Log.d("Symphony","RulesController::loadRules() - Loading rule data");
        getActivity().showLoadingRulesDialog();
        update();
    }


    @Override
    public void handleListFailure() {

        // Save our last error
        String lastError = getApplication().getLastError();

        // Display our error message
        RulesActivity activity = getActivity();
        // Failure schedules no refresh timer, so periodic updates stop until the list is refreshed
        // or the screen loads again.
        activity.hideDialogs();
        activity.setConnectionError(lastError);

        Log.d("Symphony","RulesController::handleListFailure() - Load rule data failed: " + lastError);
    }


    @Override
    public void handleListSuccess(ArrayList<IRule> ruleList) {

        ISymphonyApplication application = getApplication();
        RulesActivity activity = getActivity();

        // Save the rule list in the application
        getApplication().setRules(ruleList);

        // Hide our loading dialog
        activity.hideDialogs();

        // Check if we are currently searching and then display only
        // the relevant search data.
        String search = application.getRulesSearchCriteria();
        // Matching is a case-insensitive substring test. For example, the search "gate" keeps
        // "Main Gate" and "gate alarm".
        if(search!=null && search.length()!=0) {

            // Iterate over all rules and find only the ones whose name
            // contains our search string.
            ArrayList<IRule> matchingList = new ArrayList<IRule>();
            Iterator<IRule> itr = ruleList.iterator();
            while(itr.hasNext()) {
                IRule rule = itr.next();
                String name = rule.getName();
                if(name.toLowerCase().contains(search.toLowerCase())) {
                    matchingList.add(rule);
                }
            }

            // If we have no matches, show a message and get out of here!
            if(matchingList.size()==0) {
                activity.setConnectionError(
                        getResources().getString(R.string.searchResultsNone).replace(
                                "@1", search ));
                // Returning here keeps the previous adapter and click listener. It also skips the
                // timer block, so this load schedules no further refresh.
                return;
            }
            else {

                // Otherwise, we found search results, so sort and
                // display this new search list.
                Collections.sort(matchingList);
                // Sorting uses the natural order of IRule. Every load builds a new adapter, so
                // reloads show the new states.
                m_adapter = new RulesListAdapter(activity, matchingList, this);
                activity.setTitle(R.string.searchResults);
            }

        } else {

            // We were not searching so just show the list that we were given.
            m_adapter = new RulesListAdapter(activity, ruleList, this);
        }

        // Add this list to the activity
        activity.setListAdapter(m_adapter);
        // Restores the position saved by scrollStop. refresh, onRotate and onSearchClicked reset
        // it to 0.
        getActivity().getList().setSelection(application.getRulesScrollPosition());

        // Set the click listener for this list
        activity.getList().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int index, long arg3) {
                // m_adapter is read when the click happens, not when the listener is created.
                IRule rule = m_adapter.getItem(index);
                if(rule!=null) {
                    onClicked(rule);
                }
            }
        });

        // Stop the timer if we have one going
        stopUpdateRulesTimer();

        // Determine how long the refresh timer is set for
        int time = getSettings().getRulesRefreshTime() * 1000;

        // If the refresh is set to anything other than "Never" (zero values)
        // then we want to create our timer to update periodically
        if(time!=0) {

            // The setting is in seconds, so 60 gives a 60000 ms delay. The task runs once; the
            // next run is scheduled only by another successful load.
            m_updateRulesTimer = new Timer();
            m_updateRulesTimer.schedule(new UpdateListTask(this), time);
        }

        Log.d("Symphony","RulesController::handleListSuccess() - Loaded rule data.");
    }


    public void onRotate() {

        // When we are switching device orientation, we need to reset
        // the list of data that the adapter shows.  This is the only way
        // to get the list to show up correctly.
        if(m_adapter!=null) {
            // Skipped until something has loaded. Otherwise the same adapter is reattached and the
            // position goes back to the top.
            getActivity().setListAdapter(m_adapter);
            getApplication().setRulesScrollPosition(0);
        }
    }


    /**
     * With the criteria cleared, the screen underneath shows all rules instead of filtering again
     * when it next loads.
     */
    public void onBackPressed() {
        Log.d("Symphony","RulesController::onBackPressed() - Back button pressed.");

        // Clears the search criteria to make sure we don't search accidentally.
        getApplication().setRulesSearchCriteria("");
    }


    public void onSearchClicked() {

        // When we do a search, we need to reset the scroll position
        // so we don't show a blank screen.
        getApplication().setRulesScrollPosition(0);

        // Display the search dialog
        getActivity().getRulesSearchCriteria( getApplication().getRulesSearchCriteria() );
    }


    /**
     * Non-empty text opens a new RulesActivity on top, which filters as it loads. Blank text
     * during a search clears the filter and finishes this screen. Otherwise only the dialog is
     * hidden.
     */
    @Override
    public void doSearch(String searchFor) {
        RulesActivity activity = getActivity();
        ISymphonyApplication application = getApplication();

        // Hide the search dialog
        activity.hideDialogs();

        // If we have search criteria, then save it and
        // re-launch the activity.
        if(searchFor!=null && searchFor.length()!=0) {
            application.setRulesSearchCriteria(searchFor);
            Intent intent = new Intent();
            intent.setClass(activity, RulesActivity.class);
            activity.startActivity(intent);
        }
        // If the criteria is blank
        else {

            // However, if we are currently searching, then
            // kill the activity and just view the rules
            String search = application.getRulesSearchCriteria();
            if(search!=null && search.length()!=0) {
                application.setRulesSearchCriteria("");
                activity.finish();
            }
        }
    }


    public void scrollStarting() {
        // do nothing
    }


    public void scrollStop() {
        getApplication().setRulesScrollPosition( getActivity().getList().getFirstVisiblePosition() );
    }


    private void stopUpdateRulesTimer() {

        // Stop the update timer if it is active
        if(m_updateRulesTimer!=null) {
            // cancel discards the scheduled task and ends the timer thread, and purge clears
            // cancelled tasks from its queue. Nulling the field makes a repeated call do nothing.
            m_updateRulesTimer.cancel();
            m_updateRulesTimer.purge();
            m_updateRulesTimer = null;
        }
    }

    /**
     * Each click sends one state change to the server. The list is reloaded afterwards through
     * onSaveSuccess or onSaveFailed.
     */
    public void onClicked(IRule rule) {

        // Create our rule that needs to be saved to the server
        SaveRuleTask task = new SaveRuleTask(this, rule);

        // Start the task
        task.execute(getConnectionManager());
    }

    /**
     * The list is reloaded as soon as the save reports back, with no wait before update().
     */
    @Override
    public void onSaveSuccess(IRule rule) {
       Log.d("Symphony","RuleController::onSaveSuccess() - Rule " + rule.getName() +
               " state changed to "+ (rule.isEnabled() ? "ENABLED" : "DISABLED" ));

       // Now that we have a successful rule save operation, we need to
       // refresh our list and let the user know what just happened.
       update();
    }

    /**
     * A failed save still reloads, so the shown state comes from the server rather than from the
     * click.
     */
    @Override
    public void onSaveFailed(IRule rule) {
        Log.e("Symphony","RuleController::onSaveFailed() - Rule " + rule.getName() +
                " state change failed.  Reported state may not be correct!!");

        // Now that we have a failed rule save operation, we need to
        // refresh our list and let the user know what just happened.
        update();
     }

}
