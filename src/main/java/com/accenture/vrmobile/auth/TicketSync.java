/*
 * Keeps the device's ticket store in step with the server through a chain of HTTP GETs. Each GET
 * runs in a fresh DownloadTask, which reads the shared state field to decide how to handle the
 * response: 1 for the ticket list, 2 for one ticket's segment data, 3 for one segment's barcode
 * image. Each handler starts the next request itself, so one call to downloadTicketList drives the
 * sync until the pendingTickets queue is empty or a failure sets state back to 0. The tickets
 * field is reused: it holds the parsed list in state 1 and the current ticket's segments from
 * state 2 on, while ticketIndex walks those segments. Listener callbacks are made from inside the
 * task's doInBackground and the helpers it calls.
 */
package com.accenture.vrmobile.auth;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.accenture.vrmobile.AppManager;
import com.accenture.vrmobile.util.BackgroundTask;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.UserSettings;
import com.accenture.vrmobile.util.VRMobileUtils;

/**
 * TicketSync class for retrieving tickets, ticket data and ticket barcodes from
 * the server. The basic flow is: downloadTicketList retrieves a list of
 * tickets, each new or changed ticket is then downloaded with downloadTicket,
 * and when ticket data arrives the barcode images of the ticket are
 * downloaded. Downloaded and canceled tickets are stored in the ticket
 * repository. During the progress the listener is notified on the progress of
 * ticket and barcode fetches, completion or failure.
 **/
public final class TicketSync {

      /**
       * Optional; every callback site checks for null, so leaving it unset just silences progress
       * reporting.
       */
      private TicketSyncListener listener = null;
      /**
       * 0 means idle; 1, 2 and 3 mark a pending list, ticket-data or barcode request, and
       * DownloadTask reads this value when its response arrives to decide how to handle it.
       */
      private int state = 0;
      /**
       * Holds the parsed list in state 1, then is replaced by each ticket's segment array in state
       * 2; compareTickets copies what it needs into pendingTickets before that replacement.
       */
      private JSONArray tickets = null;
      /**
       * First-in-first-out queue of list entries still to download, filled by compareTickets and
       * drained one entry at a time by downloadNextTicket.
       */
      private ArrayList<JSONObject> pendingTickets = null;
      /**
       * ticketId of the segment whose barcode is in progress; it names the barcode file and is
       * passed to onTicketFailed, and downloadTicket clears it so failures while fetching a
       * ticket's data report null.
       */
      private String currentTicketId = null;
      /**
       * Running total of segments added to the repository since the last downloadTicketList call,
       * used only for logging.
       */
      private int downloadedCount = 0;
      /**
       * Position within tickets during the barcode walk; reset to 0 for each ticket so the walk
       * starts at its first segment.
       */
      private int ticketIndex = 0;
      /**
       * When set, DownloadTask appends "&refresh=true" to the URL; only downloadTicketList can set
       * it, and downloadTicket and downloadTicketBarcode clear it, so only the list request
       * carries the flag.
       */
      private boolean refresh = false;
      /**
       * Set true when an errorCode of 1 triggers a new login with stored credentials and false
       * when any higher error code is reported.
       */
      public boolean loggedIn = false;

      public interface TicketSyncListener {
            /**
             * Called with (null, true) before each queued ticket starts and once more when the
             * queue is empty or the list holds no tickets, and with an id and false for each
             * canceled ticket and each segment stored in the repository.
             */
            public void onTicketReady(String ticketId, boolean ticketsReady);

            /**
             * ticketId may be null, as it is for failures while a ticket's data is fetched; the
             * exception is null for HTTP status and parse failures.
             */
            public void onTicketFailed(String ticketId, Exception exception);

            /**
             * Called from parseErrorCode with the server's errorMessage in the ticketId position
             * and a null exception.
             */
            public void onServerError(String ticketId, Exception exception);
      }

      public TicketSync() {
      }

      public void setListener(TicketSyncListener lis) {
            listener = lis;
      }

      public boolean isBusy() {
            // tells if TicketSync is busy at the moment or not
            return state != 0;
      }

      /**
       * Same as downloadTicketList without the refresh flag, so the list URL is requested as
       * given.
       */
      public void requestTicketList(String url) {
            // Call initiate ticket download
            downloadTicketList(url, false);
      }

      /**
       * Resets downloadedCount and ticketIndex for a new run; pendingTickets is rebuilt later by
       * compareTickets once the list arrives.
       */
      public void downloadTicketList(String url, boolean aRefresh) {
            // initiate download of ticket list, fetches list of tickets with
            // brief information of the tickets

            if (state != 0) {
                  // Only one sync runs at a time: a request made while state is non-zero is
                  // dropped, not queued, and the listener is not told.
                  Logger.debug("TicketSynch",
                          "downloadTicketList: download request ignored, already downloading, state "
                                  + state);
                  return;
            }

            Logger.debug("TicketSynch",
                    "downloadTicketList: retrieving ticket list from " + url);

            refresh = aRefresh;
            downloadedCount = 0;
            ticketIndex = 0;
            // The task reads state when its response arrives, so it must be set before the task
            // starts.
            state = 1; // Get tickets list state
            new DownloadTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, url);
      }

      /**
       * Starts the state-2 request for one list entry and is how downloadNextTicket advances the
       * queue; it does not check isBusy. An entry without orderItemSyncId gives an empty id
       * parameter, since optString returns "" for a missing key.
       */
      public void downloadTicket(JSONObject ticket) {
            // Start download of single ticket orderItemSyncId
            String orderItemSyncId = ticket.optString("orderItemSyncId");
            // The URL is passed through the URL resolver in DownloadTask before any connection is
            // made.
            String url = "$SCHEME://$TEEMA_SERVER/vrmobiili/OrderSyncData.do?request_locale=$LANG&orderItemSyncId="
                    + orderItemSyncId;
            refresh = false;

            currentTicketId = null;
            ticketIndex = 0;
            state = 2; // Get tickets state
            Logger.debug("TicketSynch",
                    "downloadTicket: retrieving ticket " + orderItemSyncId + " data from " + url);
            new DownloadTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, url);


      }

      /**
       * Decides which list entries must be fetched by matching each server entry to the stored
       * ticket with the same orderItemSyncId, applies server cancellations to the store, then
       * starts the download queue.
       */
      private void compareTickets() {

            JSONObject[] localTickets = AppManager.getInstance().getTicketRepository().getTickets();
            ArrayList<JSONObject> canceledTickets = new ArrayList<JSONObject>();
            boolean uptodate;

            // go through the ticket list and see if each ticket is up to date

            if (pendingTickets == null) {
                  // The queue is reused across runs, so leftovers from a run that stopped midway
                  // are dropped here.
                  pendingTickets = new ArrayList<JSONObject>();
            } else {
                  pendingTickets.clear();
            }

            try {
                  // A JSONException stops the loop at that element; entries queued before it are
                  // kept, and cancellations and the queue still proceed.
                  for (int i = 0; i < tickets.length(); i++) {
                        JSONObject ticket = tickets.getJSONObject(i);
                        String ticketId = ticket.optString("orderItemSyncId");
                        if (ticketId != null) {
                              // found ticket on server
                              uptodate = false;
                              String ticketState = ticket.optString("orderItemState");
                              // Parsed once per entry and compared with the matching local entry
                              // below; if either side has no parsable date the entry counts as
                              // stale and is downloaded again.
                              Date serverLastUpdate = TicketStore.parseDateField(ticket,
                                      "lastUpdate");
                              for (int j = 0; j < localTickets.length; j++) {
                                    String localTicketId = localTickets[j]
                                            .optString("orderItemSyncId");
                                    if (localTicketId != null) {
                                          // Only the first local match is considered, since each
                                          // path below ends with break.
                                          if (ticketId.equals(localTicketId)) {
                                                // found same ticket on device
                                                if (ticketState != null && ticketState.equals(
                                                        "CANCELLED")) {
                                                      // canceled on the server but not yet on
                                                      // the device
                                                      String localTicketState = localTickets[j]
                                                              .optString("orderItemState");
                                                      // A ticket the device already shows as cancelled
                                                      // skips this branch and goes on to the date check
                                                      // like any other entry.
                                                      if (localTicketState != null
                                                              && !localTicketState.equals(
                                                              "CANCELLED")) {
                                                            // The break leaves uptodate false, so a ticket
                                                            // canceled here is also queued for a full download
                                                            // after its fields are updated below.
                                                            canceledTickets.add(ticket);
                                                            Logger.debug("TicketSynch",
                                                                    "compareTickets: ticket to be canceled: "
                                                                            + ticketId);
                                                            break;

                                                      }
                                                }
                                                Date localLastUpdate = TicketStore.parseDateField(
                                                        localTickets[j], "lastUpdate");
                                                if (serverLastUpdate != null
                                                        && localLastUpdate != null) {
                                                      // compareTo <= 0 treats equal times as current: a
                                                      // server time equal to or earlier than the local one
                                                      // skips the download, while a later server time
                                                      // falls through to the final break and the entry is
                                                      // queued.
                                                      if (serverLastUpdate.compareTo(localLastUpdate)
                                                              <= 0) {
                                                            uptodate = true;
                                                            Logger.debug("TicketSynch",
                                                                    "compareTickets: ticket already uptodate: "
                                                                            + ticketId);
                                                            break;
                                                      }
                                                }
                                                // Matching entry found but stale or undated: stop
                                                // scanning with uptodate still false.
                                                break;
                                          }
                                    } else {
                                          Logger.error("TicketSynch",
                                                  "compareTickets: ignoring local ticket with no ticketId: "
                                                          + localTickets[j]);
                                    }
                              }
                              // Entries with no local match also reach here with uptodate false,
                              // so tickets new to the device are always queued.
                              if (!uptodate) {
                                    pendingTickets.add(ticket);
                                    Logger.debug("TicketSynch",
                                            "compareTickets: ticket needs to be downloaded: "
                                                    + ticketId);
                              }
                        } else {
                              Logger.error("TicketSynch",
                                      "compareTickets: ignoring ticket from server with no ticketId: "
                                              + ticket);
                        }
                  }
            } catch (JSONException ex) {
                  Logger.error("TicketSynch",
                          "compareTickets: getting object from JSONArray failed", ex);
            }

            // check for canceled tickets
            for (JSONObject ticket : canceledTickets) {
                  String ticketId = ticket.optString("orderItemSyncId");
                  String lastUpdate = ticket.optString("lastUpdate");
                  // Only the state and lastUpdate fields of the stored ticket are changed here.
                  AppManager.getInstance().getTicketRepository()
                          .updateTicketField(ticketId, "orderItemState", "CANCELLED");
                  AppManager.getInstance().getTicketRepository().updateTicketField(ticketId,
                          "lastUpdate", lastUpdate);
                  Logger.debug("TicketSynch", "compareTickets: ticket canceled: "
                          + ticketId);
                  if (listener != null) {
                        listener.onTicketReady(ticketId, false);
                  }
            }
            // The repository is saved once for all cancellations rather than per ticket.
            if (canceledTickets.size() > 0) {
                  AppManager.getInstance().getTicketRepository().saveTickets();
            }

            // now download the tickets
            downloadNextTicket();
      }

      /**
       * Pops the head of the queue and starts it; with an empty or missing queue it ends the run
       * instead by going idle and marking tickets as synced.
       */
      private void downloadNextTicket() {
            // start downloading the next ticket
            if (pendingTickets == null || pendingTickets.size() == 0) {
                  Logger.debug("TicketSynch", "downloadTickets: no tickets to download");
                  // State drops to 0 before the callback, so a listener that calls
                  // downloadTicketList from onTicketReady is not rejected as busy.
                  state = 0;
                  AppManager.getInstance().getSubscriberInfo().markTicketsSynced();
                  if (listener != null) {
                        listener.onTicketReady(null, true);
                  }
                  return;
            }
            if (listener != null) {
                  // The same (null, true) call is made before each ticket and at the end, so the
                  // flag alone does not tell a listener that the run has finished.
                  listener.onTicketReady(null, true);
            }
            // remove(0) takes entries in the order the server listed them.
            downloadTicket(pendingTickets.remove(0));
      }

      /**
       * Walks the current ticket's segments from ticketIndex onward, one barcode at a time; the
       * state-3 handler advances ticketIndex and calls back here after each saved image. Example:
       * with three segments where only the second allows a barcode, index 0 is skipped, index 1 is
       * fetched, then index 2 is skipped and index 3 equals the length, so all three segments are
       * stored.
       */
      private void downloadTicketBarcodes() {
            // download the barcodes of the downloaded tickets one by one
            if (tickets == null || tickets.length() == 0) {
                  // Returns without calling downloadNextTicket or changing state; both handlers
                  // that call this do so only with a non-empty array.
                  Logger.debug("TicketSynch",
                          "downloadTicketBarcodes: no tickets to download");
                  return;
            }

            // Every segment has been handled, so the whole array goes to the repository at once,
            // whether or not each segment had a barcode.
            if (ticketIndex >= tickets.length()) {
                  try {
                        if (tickets.length() > 0) {
                              // if any tickets downloaded succesfully, add them
                              // to ticketStore
                              AppManager.getInstance().getTicketRepository().addTickets(tickets);
                              downloadedCount += tickets.length();
                              Logger.debug("TicketSynch", "added " + tickets.length()
                                      + " tickets to ticketStore, now total of " + downloadedCount
                                      + " tickets downloaded");
                              if (listener != null) {
                                    for (int n = 0; n < tickets.length(); n++) {
                                          // Segments are reported by the composed ticketId from
                                          // parseTickets, falling back to "" if it is missing.
                                          String ticketId = tickets.getJSONObject(n)
                                                  .optString("ticketId", "");
                                          listener.onTicketReady(ticketId, false);
                                    }
                              }
                        }
                        downloadNextTicket();
                  } catch (Exception ex) {
                        ex.printStackTrace();
                        // A failure here ends the run, leaving the rest of pendingTickets
                        // unfetched until the next downloadTicketList call rebuilds the queue.
                        state = 0;
                        if (listener != null) {
                              listener.onTicketFailed(currentTicketId, ex);
                        }
                  }
                  return;
            } else {
                  JSONObject c = (JSONObject) tickets.opt(ticketIndex);
                  String isBarcodeAllowed = c.optString("isBarcodeAllowed");
                  // optString turns a JSON boolean true into "true" as well, so both forms allow a
                  // download; a missing field gives "" and the segment is skipped.
                  if (isBarcodeAllowed.equals("true")) {
                        downloadTicketBarcode(c);
                  } else {
                        ticketIndex++;
                        downloadTicketBarcodes();
                  }
            }
      }

      /**
       * Starts the state-3 request for one segment; the response handler saves the image under
       * currentTicketId, so that field must be set here before the task starts.
       */
      private void downloadTicketBarcode(JSONObject ticket) {
            // start downloading the barcode image of a ticket
            if (ticket == null) {
                  Logger.debug("TicketSynch",
                          "downloadTicketBarcode: no ticket to download");
                  return;
            }

            currentTicketId = ticket.optString("ticketId");

            try {
                  String orderItemSyncId = ticket.optString("orderItemSyncId");
                  String segmentIndex = ticket.optString("segmentIndex");
                  Logger.debug("TicketSynch",
                          "downloadTicketBarcode: ticketId: " + currentTicketId + ", " +
                                  "orderItemSyncId: " + orderItemSyncId + ", segmentIndex: " + segmentIndex);

                  // Both ids are copied into the query as they are; a segment missing either gives
                  // an empty parameter.
                  String url = "$SCHEME://$TEEMA_SERVER/vrmobiili/OrderSyncBarcodeImage.do?request_locale=$LANG&orderItemSyncId="
                          + orderItemSyncId + "&segmentIndex=" + segmentIndex;

                  Logger.debug("TicketSynch",
                          "downloadTicketBarcode: retrieving ticket barcode from " + url);

                  refresh = false;

                  state = 3; // Get barcode state
                  new DownloadTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, url);
            } catch (Exception ex) {
                  Logger.error("TicketSynch", "downloadTicketBarcode: " + ex);
                  if (listener != null) {
                        listener.onTicketFailed(currentTicketId, null);
                  }
                  // On a failure while starting, the remaining segments of this ticket are
                  // abandoned and the queue moves to the next ticket.
                  downloadNextTicket();
            }
      }

      /**
       * Returns a copy of each object under ticketsName, or null on malformed JSON, a missing
       * array key or a non-object element; callers treat null as failure and an empty array as
       * nothing to do.
       */
      private JSONArray parseTickets(String jsonString, String ticketsName) {
            Logger.debug("TicketSynch", "ticket data string: [" + jsonString + "]");
            JSONTokener tokener = null;
            JSONArray jsArray = new JSONArray();
            tokener = new JSONTokener(jsonString);

            try {
                  JSONObject jsonObject = new JSONObject(tokener);
                  JSONArray orderArray = jsonObject.getJSONArray(ticketsName);

                  for (int k = 0; k < orderArray.length(); k++) {
                        JSONObject tmpObj = orderArray.getJSONObject(k);

                        // copy all fields of the ticket
                        JSONObject tmpNewObject = new JSONObject(tmpObj, jsonKeys(tmpObj));

                        // Each copy is tagged with the current username when one is known.
                        String userId = AppManager.getInstance().getSubscriberInfo().getUsername();
                        if (userId != null) {
                              tmpNewObject.put("userId", userId);
                        }
                        // Only ticket-data responses get a ticketId, built as
                        // orderItemSyncId-segmentIndex so each segment of an order has its own id;
                        // "A12" with segment "0" gives "A12-0", and missing fields give just "-".
                        if (ticketsName.equals("mmsMessages")) {
                              String newTicketId = tmpNewObject.optString("orderItemSyncId");
                              newTicketId += "-" + tmpNewObject.optString("segmentIndex");
                              tmpNewObject.put("ticketId", newTicketId);
                              Logger.debug("TicketSynch",
                                      "ticket " + tmpNewObject.optString("ticketId") +
                                              " last update: " + tmpNewObject.optString("lastUpdate") +
                                              " state: " + tmpNewObject.optString("orderItemState"));
                        }
                        jsArray.put(tmpNewObject);
                  }
                  Logger.debug("TicketSynch", "parsed " + jsArray.length() + " tickets");
            } catch (Exception ex) {
                  Logger.error("TicketSynch", "parsing ticket data failed", ex);
                  jsArray = null;
            }

            return jsArray;
      }

      /**
       * Lists the object's keys so the copy constructor in parseTickets takes every field; an
       * empty object yields an empty array.
       */
      private String[] jsonKeys(JSONObject obj) {
            ArrayList<String> fieldNames = new ArrayList<String>();

            Iterator<String> i = obj.keys();
            while (i.hasNext()) {
                  fieldNames.add(i.next());
            }

            return fieldNames.toArray(new String[0]);
      }

      /**
       * Returns the server's numeric errorCode, or 0 when the response is null, is not a JSON
       * object, or lacks a parsable errorCode or an errorMessage; callers stop the run on any
       * non-zero value.
       */
      private int parseErrorCode(String jsonErrorString) {

            Logger.debug("TicketSynch", "json string: [" + jsonErrorString + "]");
            JSONTokener tokener = null;

            int errorCode = 0;
            String errorMessage = null;

            if (jsonErrorString != null) {
                  tokener = new JSONTokener(jsonErrorString);
                  try {
                        JSONObject jsonErrorObject = new JSONObject(tokener);

                        // The value goes through toString, so both 3 and "3" parse as 3; a
                        // non-numeric value throws and is caught below.
                        errorCode = Integer.parseInt(jsonErrorObject.get("errorCode").toString());
                        errorMessage = jsonErrorObject.get("errorMessage").toString();

                        // Code 1 starts a new login with stored credentials, but 1 is still
                        // returned, so the current run stops and nothing here restarts it.
                        if (errorCode == 1) {
                              AppManager appMgr = AppManager.getInstance();
                              Authenticator account = appMgr.getAccount();
                              UserSettings userSettings = appMgr.getSubscriberInfo();
                              // After a logout the stored password is gone and no login starts.
                              if (userSettings.getPassword() != null) {
                                    account.login(userSettings.getUsername(), userSettings.getPassword(),
                                            userSettings.isRememberMe());
                                    loggedIn = true;
                              }
                        } else if (errorCode >= 1) {
                              if (listener != null) {
                                    listener.onServerError(errorMessage, null);
                              }
                              loggedIn = false;
                        }
                  } catch (Exception ex) {
                        Logger.error("TicketSynch", "parsing jsonErrorString Failed", ex);
                        // Resetting to 0 makes a normal ticket response, which has no errorCode
                        // key, count as no error.
                        errorCode = 0;
                  }
            }
            return errorCode;
      }

      /**
       * Performs one GET for the URL given, then dispatches on state; each branch either ends the
       * run or starts the next request, so the chain continues from inside this task. The String
       * result is always null.
       */
      private class DownloadTask extends BackgroundTask<String, Void, String> {

            @Override
            protected String doInBackground(String... urls) {
                  // The URL is resolved before the refresh parameter is appended.
                  String path = AppManager.getInstance().getUrlResolver().resolveUrl(urls[0]);

                  OutputStream out = null;

                  try {
                        // refresh is read when the task runs, not when it was created.
                        if (refresh) {
                              path += "&refresh=true";
                        }

                        Logger.debug("TicketSynch", "starting to download from url " + path);

                        // Cookies are synced only for https hosts while the account reports no
                        // login.
                        if (AppManager.getInstance().getUrlResolver().isHttpsHost(path) &&
                                !AppManager.getInstance().getAccount().isLoggedIn()) {
                              // sync session cookies for the url
                              AppManager.getInstance().getAccount().syncCookies(path);
                        }
                        URL url = new URL(path);
                        // URL.getPort returns -1 when no port is given, which HttpHost takes as
                        // the scheme's default port.
                        HttpHost remoteHost = new HttpHost(url.getHost(), url.getPort(),
                                url.getProtocol());
                        HttpGet httpRequest = new HttpGet(path);
                        // Runs on the account's shared client and context, so cookies and session
                        // state set up by login apply to these requests.
                        HttpResponse response = FirebasePerfHttpClient.execute(AppManager.getInstance().getAccount().getHttpClient(), remoteHost, httpRequest,
                                AppManager.getInstance().getAccount().getHttpContext());
                        StatusLine statusLine = response.getStatusLine();
                        Logger.debug("TicketSynch",
                                "download response status: " + statusLine.toString());
                        if (response.getEntity().getContentType() != null) {
                              Logger.debug("TicketSynch",
                                      "download content type: " +
                                              response.getEntity().getContentType().getValue());
                        }
                        if (response.getEntity().getContentEncoding() != null) {
                              Logger.debug("TicketSynch",
                                      "download content encoding: " +
                                              response.getEntity().getContentEncoding().getValue());
                        }
                        Logger.debug("TicketSynch",
                                "download content length: " + response.getEntity().getContentLength
                                        ());
                        // Any status other than 200 ends the whole run, including the remaining
                        // queue, and reports currentTicketId.
                        if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                              Logger.error("TicketSynch",
                                      "failed to download from url " + path + ", status " +
                                              statusLine.toString());

                              state = 0;
                              if (listener != null) {
                                    listener.onTicketFailed(currentTicketId, null);
                              }
                              return null;
                        }

                        // The second argument of EntityUtils.toString below is only a default
                        // charset, used when the response declares none.
                        if (state == 1) {
                              // Get orderList from response
                              String jsonResultString = EntityUtils
                                      .toString(response.getEntity(), "UTF-8");

                              // No onTicketFailed here; parseErrorCode has already reported codes
                              // of 2 and above through onServerError.
                              if (parseErrorCode(jsonResultString) != 0) {
                                    Logger.error("TicketSynch",
                                            "Server returned errors in JSONString, stop ticketLoading");
                                    state = 0;
                                    return null;
                              }

                              // parse ticket data from response
                              tickets = parseTickets(jsonResultString, "orderSyncList");
                              if (tickets == null) {
                                    Logger.error("TicketSynch",
                                            "parsing ticket list failed");
                                    state = 0;
                                    if (listener != null) {
                                          listener.onTicketFailed(currentTicketId, null);

                                    }
                              } else {
                                    if (tickets.length() > 0) {
                                          Logger.debug("TicketSynch",
                                                  "parsing ticket list found tickets " + tickets);
                                          // call function to compare ticket
                                          // data and build a list of tickets
                                          // to be downloaded
                                          compareTickets();
                                    } else {
                                          Logger.debug("TicketSynch",
                                                  "parsing found no tickets to retrieve");
                                          state = 0;
                                          // An empty list ends the run at once and still marks
                                          // tickets as synced, as an empty queue does in
                                          // downloadNextTicket.
                                          AppManager.getInstance().getSubscriberInfo().markTicketsSynced();
                                          if (listener != null) {
                                                listener.onTicketReady(null, true);
                                          }
                                    }
                              }

                        } else if (state == 2) {
                              // Get ticket data from response
                              String jsonResultString = EntityUtils
                                      .toString(response.getEntity(), "UTF-8");

                              if (parseErrorCode(jsonResultString) != 0) {
                                    Logger.error("TicketSynch",
                                            "Server returned errors in JSONString, stop ticketLoading");
                                    state = 0;
                                    return null;
                              }

                              // Replaces the list held in tickets with this ticket's segments; the
                              // queue in pendingTickets is unaffected.
                              tickets = parseTickets(jsonResultString, "mmsMessages");
                              if (tickets == null) {
                                    Logger.error("TicketSynch",
                                            "parsing ticket data failed");
                                    state = 0;
                                    if (listener != null) {
                                          listener.onTicketFailed(currentTicketId, null);
                                    }
                                    // Unlike the HTTP failure path, a ticket whose data cannot be
                                    // parsed is skipped and the next queued ticket starts, which
                                    // sets state back to 2.
                                    downloadNextTicket();
                              } else {
                                    if (tickets.length() > 0) {
                                          Logger.debug("TicketSynch",
                                                  "parsing ticket data found " + tickets.length() +
                                                          " tickets");
                                          downloadTicketBarcodes();
                                    } else {
                                          Logger.debug("TicketSynch",
                                                  "parsing found no tickets to retrieve");
                                          state = 0;
                                          // A ticket with no segments is simply skipped; nothing
                                          // is stored for it.
                                          downloadNextTicket();
                                    }
                              }
                        } else if (state == 3) {
                              // save barcode image

                              String barcodeImageFilename = VRMobileUtils
                                      .getTicketPath(currentTicketId);
                              Logger.debug("TicketSynch",
                                      "saving ticket barcode image to file " +
                                              barcodeImageFilename);

                              // Overwrites any earlier image for the same ticketId; toByteArray
                              // holds the whole body in memory before writing.
                              out = new FileOutputStream(barcodeImageFilename);
                              out.write(EntityUtils.toByteArray(response.getEntity()));
                              // The index advances only after the image is written, so a write
                              // failure falls to the catch below without moving on.
                              ticketIndex++;
                              Logger.debug("TicketSynch",
                                      "retrieved ticket " + currentTicketId);
                              downloadTicketBarcodes();
                        }
                  } catch (Exception ex) {
                        Logger.error("TicketSynch",
                                "failed to download from url " + path + ", exception: " +
                                        ex.toString(), ex);
                        // Any exception, including one thrown by a chained call, ends the run with
                        // state 0.
                        state = 0;
                        if (listener != null) {
                              listener.onTicketFailed(currentTicketId, ex);
                        }
                  } finally {
                        // Errors from flush and close are ignored so they cannot replace the
                        // outcome already reported.
                        if (out != null) {
                              try {
                                    out.flush();
                              } catch (IOException ex) {
                              }
                              try {
                                    out.close();
                              } catch (IOException ex) {
                              }
                        }
                  }
                  return null;
            }
      }

}
