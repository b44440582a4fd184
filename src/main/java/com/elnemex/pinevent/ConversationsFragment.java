/*
 * Lists the logged-in user's chat conversations, fetched from messages.php with req=conversations
 * and sorted newest first. Tapping a row opens ChatActivity, and a long press offers deletion
 * after a confirmation dialog. listaConversazioni is shared with the adapter, which is created
 * only once the user is logged in; onResume and refresh create it lazily when still missing. The
 * parentType argument decides whether the MainActivity toolbar, chat badge and unread counts are
 * updated. A deletion removes the row locally as soon as it is confirmed, without waiting for the
 * server's reply.
 */
package com.elnemex.pinevent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.adapters.ConvListAdapter;
import com.elnemex.models.PinEventConv;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationsFragment extends Fragment {

	ListView listViewConversazioni;
	/**
	 * Stays null until initListaConversazioni runs; onResume and refresh test it to attach the
	 * adapter only once.
	 */
	private ConvListAdapter adapter;
	/**
	 * The adapter works on this same list object, so the response listener clears and refills it
	 * instead of replacing it.
	 */
	ArrayList<PinEventConv> listaConversazioni = new ArrayList();
	RelativeLayout progressBar;
	TextView conversationViewPlaceholder;
	/**
	 * Stays -1 until read from the arguments in onCreateView; compared with
	 * Constants.tipoActivity.MAIN_ACTIVITY to decide MainActivity-specific work.
	 */
	int parentType=-1;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View view =  inflater.inflate(R.layout.conversations_view,
				container, false);
		
		conversationViewPlaceholder = (TextView) view
				.findViewById(R.id.conversationViewPlaceholder);
		listViewConversazioni = (ListView) view
				.findViewById(R.id.conversationsListView);
		progressBar = (RelativeLayout)view.findViewById(R.id.progress_bar);

		PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CONVERSATIONS);

		// The arguments come from newInstance; a fragment built with the plain constructor has
		// null arguments and fails here.
		parentType = this.getArguments().getInt("parentType");
		PLog.d("parentType: "+this.getArguments().getInt("parentType"));
        // Opening the conversations resets the session's message badge count to zero.
        PineventApplication.getInstance().getSession().setTextBadgeMessages(0);
		if (PineventApplication.getInstance().getSession().isLogged()) {
			// The adapter is attached here only when logged in (onResume and refresh attach it
			// after a later login). Because the response callback casts
			// getAdapter(), getConversations must run after initListaConversazioni. onResume
			// fetches as well, so the first display sends two requests.
			initListaConversazioni();
            getConversations();
		} else {
			listViewConversazioni.setVisibility(View.GONE);
			conversationViewPlaceholder.setVisibility(View.VISIBLE);
			conversationViewPlaceholder.setText( getString(R.string.devi_essere_loggato));
		}
		// Only a MainActivity parent has its toolbar shown and titled and its chat badge hidden.
		// If the host is not actually a MainActivity, the ClassCastException is reported and the
		// view is still returned.
		if(parentType == Constants.tipoActivity.MAIN_ACTIVITY)
        {
            try {
                MainActivity activity = ((MainActivity) getActivity());
                activity.toolbar.setVisibility(View.VISIBLE);
                activity.title.setText(getString(R.string.chat));
                if(activity.chatBadgeTextview!=null)
                {
                    activity.chatBadgeTextview.setVisibility(View.GONE);
                }

            } catch (ClassCastException e) {
               PLog.sendException(e);
            }
        }
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CONVERSATIONS);

		// Each resume fetches the list again while logged in, creating the adapter first if an
		// earlier login did not.
		if (PineventApplication.getInstance().getSession().isLogged()) {
			if (adapter == null) initListaConversazioni();
            getConversations();
		} else {
			conversationViewPlaceholder.setVisibility(View.VISIBLE);
			conversationViewPlaceholder.setText( getString(R.string.devi_essere_loggato));
		}
        // For a MainActivity parent, asks the server for unread counts and hands the reply to the
        // activity's push listener, which updates the badges.
        if(parentType==Constants.tipoActivity.MAIN_ACTIVITY) {
            MainActivity activity = ((MainActivity) getActivity());
            //Aggiorno badge chat
            try {
                CommonFunctions.getUnread(getActivity() ,  activity.responseListenerPush);
            } catch (Exception e) {
                PLog.sendException(e);
            }
        }

	}
	
	/**
	 * Same reload as onResume without the screen or badge work; ConversationsActivity calls it
	 * when a push arrives.
	 */
	public void refresh() {
		if (PineventApplication.getInstance().getSession().isLogged()) {
			if (adapter == null) initListaConversazioni();
            getConversations();
		} else {
			conversationViewPlaceholder.setVisibility(View.VISIBLE);
			conversationViewPlaceholder.setText( getString(R.string.devi_essere_loggato));
		}
	}
	
	/**
	 * Sends uid, req, device id and token to messages.php. The listener rebuilds
	 * listaConversazioni from the "conversations" array and sorts it newest first. It then shows
	 * the list or the placeholder and notifies the adapter.
	 */
	private void getConversations() {
		PLog.d("getConversations ");
		HashMap<String,String> map = new HashMap<String, String>();
		map.put("uid", PineventApplication.getInstance().getSession().getId());
		map.put("req", "conversations");
		map.put("udid", PineventApplication.getInstance().getDeviceId_2());
		map.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));

		Response.Listener<String> res = new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				PLog.d("MyConvResponse: " + response);

				progressBar.setVisibility(View.GONE);
				try {
					JSONObject jsonRootObject = new JSONObject(response);
					// A missing "error" field throws into the catch. A non-zero value skips
					// parsing, so the old rows stay and are simply re-notified.
					int errorInt = jsonRootObject.getInt("error");
					if (errorInt == 0) {
						JSONArray jsonArray = jsonRootObject.getJSONArray("conversations");
						// The list is emptied before parsing. A JSONException partway through
						// leaves only the rows parsed so far, and the notify below still shows
						// them.
						listaConversazioni.clear();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String uid;
                            // A row without a uid is treated as a broadcast message and gets uid
                            // "-1".
                            try {
                                uid = jsonObject.getString("uid");
                            } catch (Exception e) {
                                uid="-1";
                                PLog.d("messaggio di broadcast");
                            }
							PinEventConv pc = new PinEventConv(
                                    uid,
									jsonObject.getString("name"),
									jsonObject.getString("surname"),
									jsonObject.getString("company"),
									jsonObject.getString("role"),
									jsonObject.getString("pic"),
									jsonObject.getString("message"),
									jsonObject.getString("date"),
									jsonObject.getString("unseen").compareTo("0") != 0,
									jsonObject.getInt("unread_counter"),
									jsonObject.getInt("broadcast"),
									jsonObject.getBoolean("relator"),
									jsonObject.getInt("type"));
							PLog.d("Data messaggio: "+pc.lastMessageDate);
							listaConversazioni.add(pc);
						}
						//Riordino le conversazioni per data decrescente
						Collections.sort(listaConversazioni,
								new Comparator<PinEventConv>() {
							// Parses both dates in the "dd/MM/yyyy HH:mm" form on every
							// comparison. Comparing date2 to date1 reverses the natural order, so
							// a later date makes the result negative and that row sorts first.
							public int compare(PinEventConv one, PinEventConv other) {
								SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
								// A date that does not parse sorts as the oldest.
								Date date2 = new Date(0);
								Date date1 = new Date(0);
								try {
									date1 = sdf.parse(one.lastMessageDate);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								try {
									date2 = sdf.parse(other.lastMessageDate);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								return date2.compareTo(date1);
							}
						});
						// An empty array hides the list behind the placeholder; any rows make the
						// list visible instead.
						if (jsonArray.length() == 0) {
							conversationViewPlaceholder.setVisibility(View.VISIBLE);
							listViewConversazioni.setVisibility(View.GONE);
						} else {
							listViewConversazioni.setVisibility(View.VISIBLE);
							conversationViewPlaceholder.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					conversationViewPlaceholder.setVisibility(View.VISIBLE);
					listViewConversazioni.setVisibility(View.GONE);
				}
				// The notify runs after success, a non-zero error and a JSONException alike, so
				// the view always matches the current list contents. It relies on the adapter
				// attached in initListaConversazioni.
				if(listaConversazioni==null)
				{
					PLog.d("convList null");
				}
				else
				{
					((ConvListAdapter)listViewConversazioni.getAdapter()).notifyDataSetChanged();
				}
				progressBar.setVisibility(View.GONE);
			}

		};

		// Hides the progress bar and reports the error. The toast is shown only while the fragment
		// is still attached, since getString needs an attached fragment.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressBar.setVisibility(View.GONE);
				PLog.sendException(new RuntimeException("Errore listener convesations: " + error.toString() + " --- " + error.getMessage()));
				if(getActivity()!=null && isAdded()) {
					Toast.makeText(getActivity(), getString(R.string.recupero_convers), Toast.LENGTH_SHORT).show();
                }
			}
		};

		// A request that fails to start is reported, hides the progress bar and shows a
		// connection-error toast if the fragment is attached.
		try {
			CommonFunctions.getRequest("messages.php", res, errorListener, map, true, getActivity());
		} catch (Exception e) {
			PLog.sendException(e);
			progressBar.setVisibility(View.GONE);
            if(getActivity()!=null && isAdded() ) {
				Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Passes the contact id, display name, broadcast event id and a broadcast flag to
	 * ChatActivity. The flag is 1 when relator is true and 0 otherwise. The open uses a slide-in
	 * transition, and the method always returns true.
	 */
	private boolean setMessageViewOpen(PinEventConv pc) {
		Intent i = new Intent(getActivity(),ChatActivity.class);
		i.putExtra("userId", pc.uid);
		i.putExtra("username", pc.name + " " + pc.surname);
		i.putExtra("eid", pc.eidBroadcast);
		if (pc.relator == false) {
			i.putExtra("broadcast", 0);
		} else {
			i.putExtra("broadcast", 1);
		}
		getActivity().startActivity(i);
		getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		return true;
	}
	
	/**
	 * Attaches the adapter over listaConversazioni, opens a chat on tap and enables the long-press
	 * context menu. onResume and refresh call it only while adapter is null, so the listeners are
	 * set once per adapter.
	 */
	private void initListaConversazioni() {
		PLog.d("inizializzo la lista delle conversazioni");

		adapter=new ConvListAdapter(getActivity(),R.layout.conversation_list_item,listaConversazioni);
		listViewConversazioni.setAdapter(adapter);

		listViewConversazioni.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {

				// The row is marked read locally before the chat opens; with no notify here, the
				// row redraws on the next data change.
				PinEventConv pc = listaConversazioni.get(position);
				pc.unread = false;

				PLog.d("setMessageViewOpen initlistamessaggi");
				setMessageViewOpen(pc);

			}

		});
		
		
		// A long press on a row builds the menu in onCreateContextMenu and routes the choice to
		// onContextItemSelected.
		registerForContextMenu(listViewConversazioni);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getActivity().getMenuInflater();
	    inflater.inflate(R.menu.conversation_menu, menu);
	}
	
	/**
	 * Asks for confirmation using the contact's full name. On OK, the server request is sent and
	 * the row at the captured position is removed from the adapter right away. The server's reply
	 * is only logged, so a failed delete still removes the row on screen until the next reload.
	 */
	private void deleteConversations(final int position) {
		PLog.d("position: " + position);
		final PinEventConv pc = listaConversazioni.get(position);
		String username = pc.name + " " + pc.surname;
		AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setMessage(getString(R.string.delete_message, username));
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                		sendDeleteRequest(pc);
                		adapter.deleteConversationByPosition(position);
                		adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Sends a delete_conversation request with the contact's uid as contact_id. Both listeners
	 * only log, and a failure to start the request is printed and otherwise ignored.
	 */
	private void sendDeleteRequest(final PinEventConv pc) {
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				PLog.d("error volley: " + String.valueOf(error.networkResponse));
			}
		};

		Response.Listener<String> resListener = new Response.Listener<String>() {

			@Override
			public void onResponse(final String response) {
				PLog.d("response: " + response);
			}

		};
		
		HashMap<String,String> map = new HashMap<String, String>();
	    map.put("uid", PineventApplication.getInstance().getSession().getId());
	    map.put("udid", PineventApplication.getInstance().getDeviceId_2());
	    map.put("req", "delete_conversation");
	    map.put("contact_id", pc.uid);
	    map.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));
		try {
			CommonFunctions.getRequest("messages.php", resListener, errorListener, map, true, getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The long-pressed row's position comes from the menu info; items other than delete go to
		// the default handling.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		  case R.id.menu_delete:
		    deleteConversations(info.position);
		    return true;
		  default:
		    return super.onContextItemSelected(item);
		}
	}


    /**
     * Stores parentType in the arguments so onCreateView can read it; this is the way to create
     * the fragment.
     */
    public static ConversationsFragment newInstance(int parentType) {
        ConversationsFragment f = new ConversationsFragment();
        Bundle args = new Bundle();
        args.putInt("parentType",parentType);
        f.setArguments(args);

        return f;
    }




}
