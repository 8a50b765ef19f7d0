package com.renratia.mobile.symphony.ui.controllers.impl;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.tasks.DioListTask;
import com.renratia.mobile.symphony.tasks.SaveDioTask;
import com.renratia.mobile.symphony.tasks.UpdateListTask;
import com.renratia.mobile.symphony.tasks.handlers.ISaveDioTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.SymphonyItemListTaskHandler;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.activities.DioActivity;
import com.renratia.mobile.symphony.ui.controllers.IListController;
import com.renratia.mobile.symphony.ui.controllers.IScrollController;
import com.renratia.mobile.symphony.ui.controllers.IUpdateController;
import com.renratia.mobile.symphony.ui.impl.DioListAdapter;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;

/**
 * Controls the DIO list screen. It loads the list through DioListTask, filters it by the saved
 * search text, sends a state change through SaveDioTask when a DIO is clicked, and fetches again
 * after the delay set by the DIO refresh setting.
 */
public class DioController extends SymphonyControllerBase<DioActivity> implements IScrollController, IListController<IDIO>, IUpdateController, ISaveDioTaskHandler {

    /*
     * Member Variables
     */
    private DioListAdapter      m_adapter         = null;
    /**
     * Holds the pending one-shot refresh, or null when none is scheduled. A cancelled Timer cannot
     * be reused, so a new one is created for every schedule.
     */
    private Timer               m_updateDioTimer  = null;


    /*
     * Constructors
     */
    public DioController(DioActivity activity) {
        super(activity);
        Log.d("Symphony", "DioController::DioController() - Initialization complete.");
    }


    /*
     * Overrides & Interface Implementations
     */
    @Override
    public void saveState() {

        // When our dio list pauses, we want to stop the timer if
        // we have one going for the update cycle
        stopUpdateDioTimer();

        // Dropping the adapter leaves onRotate nothing to reattach until the next handleListSuccess
        // builds a fresh one.
        m_adapter = null;

        super.saveState();
    }


    public void loadState() {
        super.loadState();

        // Save the current connection
        IServerConnection connection = getCurrentConnection();
        DioActivity activity = getActivity();

        // If there is no connection active, we have to go to the connection screen.
        if(connection==null) {
            Intent intent = new Intent(activity, ConnectionsActivity.class);
            // No list is loaded in this branch. The connection screen is opened with request code
            // 2 instead.
            activity.startActivityForResult(intent, 2);
        }
        else {
            activity.setTitle(R.string.dioTitle);

            // Get the list of dio data from the application
            ArrayList<IDIO> dios = getApplication().getDIOs();

            // If we do not have any dio data we have to go fetch it.
            if(dios==null) {
                // Only null means nothing is cached, as after refresh. An empty list still goes
                // straight to handleListSuccess.
                loadDio();
            }
            // Otherwise, display what we have right away.
            else {
                handleListSuccess(dios);
            }
        }
    }


    public void refresh(boolean broadcast) {
        Log.d("Symphony","DioController::refresh() - Refreshing dio list");

        ISymphonyApplication app = getApplication();

        // Clear our scroll position
        app.setDioScrollPosition(0);

        // If we are currently in the middle of searching, then
        // do a search
        String search = app.getDioSearchCriteria();
        // A broadcast refresh always reloads, even during a search. A user refresh during a search
        // only reopens the search dialog and keeps the cached data.
        if(search!=null && search.length()!=0 && broadcast == false) {
            onSearchClicked();
        }
        // We want to compelely reload the data
        else {

            // Reset our Application's dio data
            app.setDIOs(null);

            // Reset the list adapter
            m_adapter = null;

            // Load the relevant dio
            loadDio();
        }
     }


    public void update() {
        Log.d("Symphony","DioController::update() - Updating dio data");
        // Every fetch reports back through handleListSuccess or handleListFailure. This method
        // never shows the loading dialog itself.
        new DioListTask(new SymphonyItemListTaskHandler<IDIO>(this)).execute(getConnectionManager());
    }


    private void loadDio() {
        Log.d("Symphony","DioController::loadDio() - Loading dio data");
        getActivity().showLoadingDioDialog();
        update();
    }


    @Override
    public void handleListFailure() {

        // Save our last error
        String lastError = getApplication().getLastError();

        // Display our error message
        DioActivity activity = getActivity();
        // No refresh timer is scheduled on failure, so periodic updates stop until the list is
        // refreshed or the screen loads again.
        activity.hideDialogs();
        activity.setConnectionError(lastError);

        Log.d("Symphony","DioController::handleListFailure() - Load dio data failed: " + lastError);
    }


    @Override
    public void handleListSuccess(ArrayList<IDIO> dioList) {

        ISymphonyApplication application = getApplication();
        DioActivity activity = getActivity();

        // Save the dio list in the application
        getApplication().setDIOs(dioList);

        // Hide our loading dialog
        activity.hideDialogs();

        // Check if we are currently searching and then display only
        // the relevant search data.
        String search = application.getDioSearchCriteria();
        // Matching is a case-insensitive substring test. For example, the search "door" keeps both
        // "Front Door" and "Door 2".
        if(search!=null && search.length()!=0) {

            // Iterate over all dio and find only the ones whose name
            // contains our search string.
            ArrayList<IDIO> matchingList = new ArrayList<IDIO>();
            Iterator<IDIO> itr = dioList.iterator();
            while(itr.hasNext()) {
                IDIO dio = itr.next();
                String name = dio.getName();
                if(name.toLowerCase().contains(search.toLowerCase())) {
                    matchingList.add(dio);
                }
            }

            // If we have no matches, show a message and get out of here!
            if(matchingList.size()==0) {
                activity.setConnectionError(
                        getResources().getString(R.string.searchResultsNone).replace(
                                "@1", search ));
                // Returning here leaves the previous adapter and click listener in place. It also
                // skips the timer block below, so this load schedules no further refresh.
                return;
            }
            else {

                // Otherwise, we found search results, so sort and
                // display this new search list.
                Collections.sort(matchingList);
                // Sorting uses the natural order of IDIO. Every load builds a new adapter, so
                // reloads show the new states.
                m_adapter = new DioListAdapter(activity, matchingList, this);
                activity.setTitle(R.string.searchResults);
            }

        } else {

            // We were not searching so just show the list that we were given.
            m_adapter = new DioListAdapter(activity, dioList, this);
        }

        // Add this list to the activity
        activity.setListAdapter(m_adapter);
        // Restores the position that scrollStop saved. refresh, onRotate and onSearchClicked reset
        // it to 0.
        getActivity().getList().setSelection(application.getDioScrollPosition());

        // Set the click listener for this list
        activity.getList().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int index, long arg3) {
                // m_adapter is read when the click happens, so the listener always uses whichever
                // adapter is current.
                IDIO dio = m_adapter.getItem(index);
                if(dio != null) {
                    onClicked(dio);
                }
            }
        });

        // Stop the timer if we have one going
        stopUpdateDioTimer();

        // Determine how long the refresh timer is set for
        int time = getSettings().getDioRefreshTime() * 1000;

        // If the refresh is set to anything other than "Never" (zero values)
        // then we want to create our timer to update periodically
        if(time!=0) {

            // The setting is in seconds, so 30 gives a 30000 ms delay. schedule(task, delay) runs
            // the task once; the next run is scheduled only when another successful load reaches
            // this point.
            m_updateDioTimer = new Timer();
            m_updateDioTimer.schedule(new UpdateListTask(this), time);
        }

        Log.d("Symphony","DioController::handleListSuccess() - Loaded dio data.");
    }


    public void onRotate() {

        // When we are switching device orientation, we need to reset
        // the list of data that the adapter shows.  This is the only way
        // to get the list to show up correctly.
        if(m_adapter!=null) {
            // Skipped when nothing has loaded yet. Otherwise the same adapter is reattached and
            // the list starts again at the top.
            getActivity().setListAdapter(m_adapter);
            getApplication().setDioScrollPosition(0);
        }
    }


    /**
     * With the criteria cleared, the screen underneath shows the full list instead of filtering
     * again when it next loads.
     */
    public void onBackPressed() {
        Log.d("Symphony","DioController::onBackPressed() - Back button pressed.");

        // Clears the search criteria to make sure we don't search accidentally.
        getApplication().setDioSearchCriteria("");
    }


    public void onSearchClicked() {

        // When we do a search, we need to reset the scroll position
        // so we don't show a blank screen.
        getApplication().setDioScrollPosition(0);

        // Display the search dialog
        getActivity().getDioSearchCriteria( getApplication().getDioSearchCriteria() );
    }


    /**
     * Non-empty text opens a new DioActivity on top, which filters as it loads. Blank text during
     * a search clears the filter and finishes this screen. Blank text with no search active only
     * hides the dialog.
     */
    @Override
    public void doSearch(String searchFor) {
        DioActivity activity = getActivity();
        ISymphonyApplication application = getApplication();

        // Hide the search dialog
        activity.hideDialogs();

        // If we have search criteria, then save it and
        // re-launch the activity.
        if(searchFor!=null && searchFor.length()!=0) {
            application.setDioSearchCriteria(searchFor);
            Intent intent = new Intent();
            intent.setClass(activity, DioActivity.class);
            activity.startActivity(intent);
        }
        // If the criteria is blank
        else {

            // However, if we are currently searching, then
            // kill the activity and just view the dio
            String search = application.getDioSearchCriteria();
            if(search!=null && search.length()!=0) {
                application.setDioSearchCriteria("");
                activity.finish();
            }
        }
    }


    public void scrollStarting() {
        // do nothing
    }


    public void scrollStop() {
        getApplication().setDioScrollPosition( getActivity().getList().getFirstVisiblePosition() );
    }


    private void stopUpdateDioTimer() {

        // Stop the update timer if it is active
        if(m_updateDioTimer!=null) {
            // cancel discards the scheduled task and ends the timer thread, and purge drops
            // cancelled tasks from its queue. The field is then nulled so a second call does
            // nothing.
            m_updateDioTimer.cancel();
            m_updateDioTimer.purge();
            m_updateDioTimer = null;
        }
    }

    /**
     * Each click sends one state change to the server. The list is reloaded afterwards through
     * onSaveSuccess or onSaveFailed.
     */
    public void onClicked(IDIO dio) {

        // Create our DIO that needs to be saved to the server
        SaveDioTask task = new SaveDioTask(this, dio);

        // Start the task
        task.execute(getConnectionManager());
    }

    /**
     * The 500 ms sleep blocks whichever thread delivers this callback, before update() starts the
     * reload.
     */
    @Override
    public void onSaveSuccess(IDIO dio) {
       Log.d("Symphony","DioController::onSaveSuccess() - DIO " + dio.getName() +
               " state changed to "+ (dio.isEnabled() ? "ENABLED" : "DISABLED" ));

       // Put on the thread that we are on to sleep for a bit.  We need to wait a bit
       // for the server to actually process our change.
       try { Thread.currentThread().sleep(500); } catch(InterruptedException ex) {}

       // Now that we have a successful DIO save operation, we need to
       // refresh our list and let the user know what just happened.
       update();
    }

    /**
     * A failed save still reloads, so the shown state comes from the server rather than from the
     * click.
     */
    @Override
    public void onSaveFailed(IDIO dio) {
        Log.e("Symphony","DioController::onSaveFailed() - DIO " + dio.getName() +
                " state change failed.  Reported state may not be correct!!");

        // Put on the thread that we are on to sleep for a bit.  We need to wait a bit
        // for the server to actually process our change.
        try { Thread.currentThread().sleep(500); } catch(InterruptedException ex) {}

        // Now that we have a failed DIO save operation, we need to
        // refresh our list and let the user know what just happened.
        update();
     }

}
