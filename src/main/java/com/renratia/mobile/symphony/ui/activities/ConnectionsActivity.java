/*
 * Lists the saved server connections held by the application's connection manager, and lets the
 * user add, edit, delete, connect or disconnect them. The screen closes with RESULT_OK once a
 * connection succeeds. The list adapter keeps no copy of the data and reads the manager on every
 * call, so a change appears after notifyDataSetChanged; this screen calls that itself and also
 * through the manager's change callback. Tapping a row disconnects, then resolves the server's IP
 * (or passes the description straight to the lookup handler), caches it on the connection and runs
 * ConnectTask behind a cancellable progress dialog. A failed attempt shows an error dialog with
 * retry and cancel, then disconnects.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.impl.SymphonyApplication;
import com.renratia.mobile.symphony.model.IConnectionChangedHandler;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.tasks.ConnectTask;
import com.renratia.mobile.symphony.tasks.IPLookupTask;
import com.renratia.mobile.symphony.tasks.handlers.IConnectionTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.ConnectionIPLookupHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;
import com.renratia.mobile.symphony.ui.controllers.ILookupController;

public class ConnectionsActivity extends ListActivity implements IConnectionChangedHandler
    {
        /**
         * Menu ids offset from Menu.FIRST. INSERT, SETTINGS and HELP go in the options menu, and
         * CONNECT, EDIT and DELETE in the row context menu. INSERT_ID is also the request code
         * used by onCreate when it opens the add screen.
         */
        private static final int SETTINGS_ID= Menu.FIRST + 4;
        private static final int HELP_ID = Menu.FIRST + 5;
        private static final int DELETE_ID = Menu.FIRST + 3;
        private static final int EDIT_ID = Menu.FIRST + 2;
        private static final int CONNECT_ID = Menu.FIRST + 1;
        private static final int INSERT_ID = Menu.FIRST + 0;

        /**
         * The application-wide manager. The adapter holds the same instance, so both see the same
         * connection list and current connection.
         */
        private IConnectionManager _connectionManager;
        private ConnectionsAdapter _adapter;
        /**
         * Null whenever no connecting dialog is up. showConnectingDialog returns early while it is
         * set, so at most one dialog exists at a time.
         */
        private ProgressDialog _progressDialog;

        /**
         * Set only while a connect attempt runs. The success and failure callbacks and the Cancel
         * button all reset it to null, so Cancel aborts a request only when one is in flight.
         */
        private ConnectTask _connectTask = null;

      
        @Override
        protected void onCreate(Bundle savedInstanceState)
            {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.connections_listview);
            // The application object must implement ISymphonyApplication for this cast to succeed.
            _connectionManager = ((ISymphonyApplication)getApplication()).getConnectionManager();
            _adapter = new ConnectionsAdapter(this, _connectionManager);
            setListAdapter(_adapter);
            _adapter.notifyDataSetChanged();
            registerForContextMenu(getListView());
            // Registers for manager change callbacks. onDestroy clears this again.
            _connectionManager.setConnectionsChangedHandler(this);
            
            // With no saved connections, the add-server screen opens straight away, using
            // INSERT_ID as the request code.
            if (_adapter.getCount() == 0)
                {
                    final Intent insertIntent = new Intent(ConnectionsActivity.this, ServerDetailsActivity.class);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startActivityForResult(insertIntent, INSERT_ID);
                        }
                    });
                }
         }

        
        @Override
        protected void onResume() {
            super.onResume();
            // Redraws on every return to this screen, so connections added or edited in
            // ServerDetailsActivity show up without an explicit result.
            refreshList();
        }
        
        @Override
        protected void onDestroy() {
            // The manager outlives this screen, so it must not keep redrawing it.
            _connectionManager.setConnectionsChangedHandler(null);
            super.onDestroy();
        }

        private void refreshList() {
            _adapter.notifyDataSetChanged();
        }
        
       

        /**
         * Adapter backed directly by getExistingConnections(): count, items and ids are fetched at
         * call time, so a list position is an index into the manager's list, and the item id is
         * the connection's server id rather than the position.
         */
        private class ConnectionsAdapter extends BaseAdapter
            {
                private Context _context;
                private IConnectionManager _connectionManager;

            
                public ConnectionsAdapter(Context context, IConnectionManager connectionManager)
                    {
                        _context = context;
                        _connectionManager = connectionManager;
                    }

              
                @Override
                public int getCount()
                    {
                        return _connectionManager.getExistingConnections().size();
                    }

                
                @Override
                public Object getItem(int position)
                    {
                        return _connectionManager.getExistingConnections().get(position);
                    }

               
                @Override
                public long getItemId(int position)
                    {
                        return ((IServerConnection) getItem(position)).getServerId();
                    }

               
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                    {
                        // Recycled rows are reused as they are, so every branch below must set
                        // each view's state again.
                        if (convertView == null)
                            {
                            convertView = LayoutInflater.from(_context).inflate(R.layout.two_line_list_item, parent, false);
                            }

                        IServerConnection connection = (IServerConnection) getItem(position);
                        IServerConnection current = _connectionManager.getCurrentConnection();
                        // A row counts as connected when the manager's current connection has the
                        // same server id. With no current connection, every row shows
                        // disconnected.
                        boolean connected = (current != null && current.getServerId() == connection.getServerId());
                        ImageView img = (ImageView) convertView.findViewById(android.R.id.icon);
        
                        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        
                        TextView desc = (TextView) convertView.findViewById(android.R.id.text2);
        
                        String serverDescription = connection.getServerDescription();
                        String addressDescription = connection.getServerAddress();
        
                        img.setImageResource(connected ? R.drawable.d_connected : R.drawable.d_disconnected);
        
                        if (serverDescription == null || serverDescription.isEmpty())
                        {
                            tv.setText(addressDescription);
                            desc.setVisibility(View.GONE);
                        }
                        else
                        {
                            tv.setText(serverDescription);
                            desc.setVisibility(View.VISIBLE);
                            desc.setText(addressDescription);
                        }
        
                        return convertView;
                    }
            }

        @Override
        public boolean onCreateOptionsMenu(Menu menu)
            {
                boolean result = super.onCreateOptionsMenu(menu);

                // The add-server item is forced into the action bar. Settings and Help stay
                // wherever the platform places them.
                MenuItemCompat.setShowAsAction(
                        addMenuItem(menu, INSERT_ID, R.string.menuAddServer, R.drawable.m_addserver),
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                addMenuItem(menu, SETTINGS_ID, R.string.menuSettings, R.drawable.m_settings);
                // Help gets its own click listener and has no case in onOptionsItemSelected.
                addMenuItem(menu, HELP_ID, R.string.menuHelp, R.drawable.m_help).setOnMenuItemClickListener(
                                new HelpMenuItemClickHandler(ConnectionsActivity.this));
                return result;
            }

        /**
         * Returns the created item so callers can chain show-as-action settings or listeners onto
         * it.
         */
        private MenuItem addMenuItem(Menu menu, int id, int title_id, int icon_id)
            {
                return menu.add(Menu.NONE, id, Menu.NONE, title_id).setIcon(icon_id);
            }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
            {
                // Clears the stored error before acting, so a failure message built later from
                // getLastError() belongs to this action rather than an earlier one.
                clearLastError();
        
                switch (item.getItemId())
                    {
                    case INSERT_ID:
                        onAddConnection();
                        return true;

                    case SETTINGS_ID:
                        Intent i = new Intent(ConnectionsActivity.this, SettingsActivity.class);
                        startActivity(i);
                        return true;
                    }

                return super.onOptionsItemSelected(item);
            }

        private void clearLastError() {
            ((ISymphonyApplication) getApplication()).setLastError("");
        }
        
        
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
            super.onCreateContextMenu(menu, view, menuInfo);

                // The row context menu header uses the description or the address, following
                // useDescription(). Connect becomes Disconnect when this row is the current
                // connection.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                IServerConnection connection = (IServerConnection) _adapter.getItem(info.position);
                IServerConnection current = _connectionManager.getCurrentConnection();
                boolean connected = (current != null && current.getServerId() == connection.getServerId());

                String serverDescription = connection.useDescription() ? connection.getServerDescription() : connection.getServerAddress();

                menu.setHeaderTitle(serverDescription);
                menu.add(0, CONNECT_ID, 0, connected ? R.string.serversDisconnect : R.string.serversConnect);
                menu.add(0, EDIT_ID, 0, R.string.serversModify);
                menu.add(0, DELETE_ID, 0, R.string.deleteButton);
            }

        @Override
        public boolean onContextItemSelected(MenuItem item)
            {
                clearLastError();
                
                // info.position indexes the manager's list through the adapter, the same list that
                // produced the row.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                IServerConnection con = (IServerConnection) _adapter.getItem(info.position);

                switch (item.getItemId())
                    {
                    case CONNECT_ID:
                        onToggleConnection(con);
                        return true;

                    case EDIT_ID:
                        onEditConnection(con);
                        return true;

                    case DELETE_ID:
                        onDeleteConnection(con);
                        return true;
                    }

                return super.onContextItemSelected(item);
            }

        private void onAddConnection()
            {
                Intent i = new Intent(ConnectionsActivity.this, ServerDetailsActivity.class);
                // Started without a result request, so onResume's refresh is what shows the new
                // entry.
                startActivity(i);
            }

        private void onToggleConnection(IServerConnection con)
            {
                IServerConnection current = _connectionManager.getCurrentConnection();
                // Uses the same connected test as getView, so this toggle matches the row's icon
                // and its menu label.
                boolean connected = (current != null && current.getServerId() == con.getServerId());

                if (connected)
                {
                    disconnect();
                }
                else
                {
                    doConnect(con);
                }
            }

        private void onEditConnection(IServerConnection connection)
            {
                // Edits are identified by server id, passed in the "SymphonyConnectionId" extra.
                startActivity(new Intent(ConnectionsActivity.this, ServerDetailsActivity.class).putExtra("SymphonyConnectionId", connection.getServerId()));
            }

        private void onDeleteConnection(final IServerConnection con)
            {
                // Only the Yes button acts; No has a null listener and just closes the dialog.
                new AlertDialog.Builder(ConnectionsActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
                                R.string.deleteConfirmTitle).setMessage(R.string.deleteConfirmMessage).setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                // Any current connection is dropped and cleared
                                                // before the delete, whether or not it is the one
                                                // being removed.
                                                _connectionManager.disconnect();
                                                _connectionManager.setCurrentConnection(null);
                                                _connectionManager.delete(con);
                                                refreshList();
                                            }
                                    }).setNegativeButton(R.string.no, null).show();
            }

        @Override
        protected void onListItemClick(ListView l, View v, int position, long id)
            {
                super.onListItemClick(l, v, position, id);
                final IServerConnection con = (IServerConnection) _adapter.getItem(position);

                // Unlike the context menu toggle, a tap always drops the current connection first,
                // even when tapping the server already connected, and then connects afresh.
                disconnect();

                lookupServerIPAndInitiateConnection(con);
            }
		
        /**
         * Closes the manager's connection, clears the current connection and redraws so every icon
         * shows disconnected.
         */
        private void disconnect()
        {
            _connectionManager.disconnect();
            _connectionManager.setCurrentConnection(null);
            _adapter.notifyDataSetChanged();
        }

        private void lookupServerIPAndInitiateConnection(final IServerConnection con) {
            // Success and failure both lead to initiateConnection. Failure passes null, so the
            // connection keeps whatever host name it had cached before.
            ConnectionIPLookupHandler handler = new ConnectionIPLookupHandler(new ILookupController() {
                
                @Override
                public void handleLookupSuccess(String ip) {
                    initiateConnection(con, ip);
                }
                
                @Override
                public void handleLookupFailed(int errorId) {
                    initiateConnection(con, null);
                }
            });
            
            // With useDescription() set, no lookup task runs: the description goes straight to the
            // handler's onSuccess. Otherwise IPLookupTask resolves the address in the background.
            if (con.useDescription())
                handler.onSuccess(con.getServerDescription());
            else
                new IPLookupTask(handler).execute(con.getServerAddress());
        }
        
        private void initiateConnection(IServerConnection con, String ip) {
            // Only a non-empty IP replaces the cached host name. A null or "" result keeps the
            // previous value, and the connect still goes ahead.
            if (ip != null &&
                ip.length() > 0) {
                con.setCachedHostName(ip);
            }
            
            doConnect(con);
        }
        
        private void doConnect(final IServerConnection con) {
            // The connection becomes current before the task starts, so rows redrawn during the
            // attempt already show it as connected, and failure or cancel must call disconnect to
            // undo this.
            _connectionManager.setCurrentConnection(con);

            showConnectingDialog(con);

            _connectTask = new ConnectTask(new IConnectionTaskHandler() {
                
                @Override
                public void onSuccess() {
                    hideConnectingDialog();
                    _connectTask = null;
                    setResult(RESULT_OK);
                    // A successful connect ends this screen with RESULT_OK for the caller.
                    finish();
                }
                
                @Override
                public void onFailed() {
                    hideConnectingDialog();
                    _connectTask = null;
                    String version;
                    // The message depends on the manager's last status code: a bad-version code
                    // gets a version-specific text, 403 a credentials text, and anything else the
                    // application's stored last error.
                    int lastStatusCode = _connectionManager.getLastStatusCode();
                    
                    switch (lastStatusCode) {
                        case SymphonyConstants.HTTP_BAD_VERSION:
                            // Fallback used when the package's own version name cannot be read.
                            version = "1.0";
                            
                            try {
                                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            }
                            catch (PackageManager.NameNotFoundException e) {
                                Log.e("Symphony", e.getMessage());
                            }
                            
                            String errorText = String.format(getResources().getString(R.string.connectError009), version);
                            
                            showConnectionError(errorText, con);
                            break;

                        default:
                            int resId = R.string.connectError000;
      
                            switch (lastStatusCode)
                            {
                            case SymphonyConstants.HTTP_NO_AUTH_403:
                                // Invalid username or password
                                resId = R.string.connectError403;
                                break;
                            }
                            
                            ISymphonyApplication app = SymphonyApplication.getInstance();
                            String error = resId == R.string.connectError000 ? app.getLastError() : getText(resId).toString();

                            String msg = error +
                                         "\r\n\r\n" +
                                         getText(R.string.connectUserName) +
                                         ": " +
                                         con.getUserName() +
                                         "\r\n" +
                                         getText(R.string.settingsServer) +
                                         ": " +
                                         con.getCachedHostName() +
                                         "\r\n";

                            showConnectionError(msg, con);
                            break;
                    }
                    
                    // Runs after the error dialog is shown, so the current connection is already
                    // cleared while the dialog is open. Retry sets it again through doConnect.
                    disconnect();
                }
            });

            _connectTask.execute(_connectionManager);
        }

       
        private void showConnectingDialog(IServerConnection con)
            {
                // A dialog already showing is kept as is, message included.
                if (_progressDialog != null)
                {
                    return;
                }
                
                _progressDialog = new ProgressDialog(ConnectionsActivity.this);
                _progressDialog.setTitle(R.string.pleaseWait);
                if (con != null) {
                    _progressDialog.setMessage(getResources().getString(R.string.connectingTo) + " " + con.getCachedHostName());
                }
                else {
                    _progressDialog.setMessage(getResources().getString(R.string.loading));
                }
                // Back and outside touches cannot close it; only the Cancel button below or
                // hideConnectingDialog does.
                _progressDialog.setCancelable(false);
                _progressDialog.setCanceledOnTouchOutside(false);

                _progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // The manager's pending request is aborted as well
                                                    // as the task, and the task field is cleared so
                                                    // later code sees no attempt in flight.
                                                    if (_connectTask != null) {
                                                        // Abort the request
                                                        IConnectionManager connectionManager = SymphonyApplication.getInstance().getConnectionManager();
                                                        connectionManager.abortRequest();
                                                        _connectTask.cancel(true);
                                                        _connectTask = null;
                                                    }
                                                    
                                                    disconnect();
                                                    _adapter.notifyDataSetChanged();
                                                    _progressDialog = null;
                                                }
                                    });

                // show() throws BadTokenException when the activity's window is no longer valid;
                // that is only logged here.
                try
                    {
                        _progressDialog.show();
                    }
                catch (WindowManager.BadTokenException e)
                    {
                        Log.e("Symphony", "ConnectionsActivity::showConnectingDialog() - Bad window handle to show dialog -->" + e.getMessage());
                    }
            }

        private void hideConnectingDialog()
            {
                if (_progressDialog == null)
                {
                    return;
                }

                // dismiss() can throw IllegalArgumentException when the dialog's window is already
                // detached. The finally block nulls the field anyway, so the next
                // showConnectingDialog builds a fresh dialog.
                try
                    {
                        _progressDialog.dismiss();
                    }
                catch (IllegalArgumentException e)
                    {
                        // ignored
                    }
                finally
                    {
                        _progressDialog = null;
                    }
            }

        
           /**
            * Retry reconnects the same connection with its current cached host name and skips the
            * IP lookup. Cancel only clears the current connection.
            */
           private void showConnectionError(String message, final IServerConnection con)
            {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setTitle(R.string.connectError)
                    .setIcon(R.drawable.d_disconnected)
                                .setPositiveButton(R.string.refreshButton,
                                                new DialogInterface.OnClickListener()
                                                    {
                                                        private IServerConnection _con = con;

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                            {
                                                                doConnect(_con);
                                                                dialog.cancel();
                                                            }
                                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                            {
                                                _connectionManager.setCurrentConnection(null); // Disconnect
                                                dialog.cancel();
                                            }
                                    });

                try
                    {
                        builder.create().show();
                    }
                catch (WindowManager.BadTokenException e)
                    {
                        Log.e("Symphony", "ConnectionsActivity::showConnectionError() - Bad window handle to show dialog -->" + e.getMessage());
                    }
            }

          @Override
        public void NotifyConnectionsChanged()
            {
                // Posts the redraw with runOnUiThread, since list adapters must be notified on the
                // UI thread; when called on the UI thread it runs at once.
                runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _adapter.notifyDataSetChanged();
                        }
                    });
            }
    }
