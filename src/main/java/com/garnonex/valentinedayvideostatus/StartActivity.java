/*
 * Home screen that gates first launch, shows a native banner ad, lists other apps in a grid, and
 * opens MainActivity or the rating flow. On a first run it hands off to PrivacyPolicyActivity and
 * stops. Otherwise loadApps uses the app list cached in preferences if it was saved today, and
 * calls fetchApps if not. fetchApps requests the list through Volley, caches the list, the date
 * and any app_info, rebuilds appList and refreshes the grid, then showUpdateDialog uses the cached
 * app_info to offer an alternative app or an update. VolleySingleton holds the one request queue
 * and image loader used by both the fetch and the grid icons.
 */
package com.garnonex.valentinedayvideostatus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.garnonex.valentinedayvideostatus.util.AppActionsHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {
    /**
     * fetchApps appends the encoded package name, support email and Android ID as path segments,
     * then adds ".json".
     */
    public static String appsApiUrl = "https://api.catalog.example/admin/api/getAllApplications/";
    public static String supportEmail = "developer@catalog.example";
    /**
     * Preference keys: the date of the last successful fetch, the JSON array of apps, and the last
     * app_info object.
     */
    public static String dateKey = "date";
    public static String appDataKey = "appData";
    public static String appInfoKey = "appInfo";
    GridView appGrid;
    Button startButton, rateButton;
    AppActionsHelper appHelper;
    ProgressBar loader;
    Intent launchIntent;
    /**
     * appPackage starts empty and is set to this app's package in onCreate; the update dialog
     * opens it. selectedPackage holds the last tapped grid entry.
     */
    String appDataJson, appPackage = "", selectedPackage;
    JSONObject appInfo;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private AppListAdapter appAdapter;
    /**
     * The adapter is given this same list object, so anything added to it appears after the grid
     * redraws.
     */
    private List<AppItem> appList = new ArrayList<AppItem>();
    RequestQueue requestQueue;
    NativeBannerAd bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start);
        // The ad SDK is initialized before the banner is created below.
        AudienceNetworkAds.initialize(this);
        appHelper = new AppActionsHelper(StartActivity.this);
        appPackage = appHelper.getPackageName();
        appHelper.init();
        prefs = getSharedPreferences(appHelper.getPackageName(), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // starter activity
        if (prefs.getBoolean("isFirstRun", true)) {
            // isFirstRun defaults to true and only the policy screen's Accept sets it to false;
            // until then this activity closes before ads or the list are set up.
            startActivity(new Intent(getApplicationContext(), PrivacyPolicyActivity.class));
            finish();
            return;
        }
        // Any exception from ad setup is swallowed, so the screen continues without a banner.
        try {
            bannerAd = new NativeBannerAd(this, getString(R.string.start_native_banner));
            bannerAd.setAdListener(new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError adError) {

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // An invalidated ad is skipped rather than rendered.
                    if (ad.isAdInvalidated()) {
                        return;
                    }
                    // Add the Audience Network ad to the native banner ad view container
                    View adView = NativeBannerAdView.render(getApplicationContext(), bannerAd, NativeBannerAdView.Type.HEIGHT_120);
                    // The rendered 120-high banner is added to the start_native_banner container
                    // only after the ad has loaded.
                    LinearLayout slot = (LinearLayout) findViewById(R.id.start_native_banner);
                    slot.addView(adView);
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
            bannerAd.loadAd();
        } catch (Exception e) {

        }
        appGrid = (GridView) findViewById(R.id.app_list);
        loader = (ProgressBar) findViewById(R.id.app_loader);
        startButton = (Button) findViewById(R.id.start);
        rateButton = (Button) findViewById(R.id.rate);

        // The application context is passed, so the process-wide singleton does not hold this
        // activity.
        requestQueue = VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();
        appAdapter = new AppListAdapter(StartActivity.this, appList);
        appGrid.setAdapter(appAdapter);

        // The adapter is already attached, so items loadApps adds from the cache show when the
        // grid first lays out.
        loadApps();

        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getting app data for the row
                AppItem app = appList.get(position);
                selectedPackage = app.getPackageName();
                // An empty package name, or the text "null" that a JSON null becomes, makes the
                // tap do nothing.
                if (selectedPackage.equals("") || selectedPackage.equals("null")) {
                    return;
                }
                // The store app's market link is tried first; if no app handles it, the catch
                // opens the web listing for the same package.
                Uri uri = Uri.parse("market://details?id=" + selectedPackage);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // To count with Play market backstack, After pressing back button,
                // to taken back to our application, we need to add following flags to intent.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + selectedPackage)));
                }
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchIntent = new Intent(StartActivity.this, MainActivity.class);
                startActivity(launchIntent);
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appHelper.rateApp();
            }
        });
    }

    private void loadApps() {
        // This is null when no fetch has succeeded yet, or after a parse failure removed the key.
        String savedDate = prefs.getString(dateKey, null);
        // Dates are compared as locale-formatted text, so a new day or a change of locale forces a
        // fetch.
        String today = DateFormat.getDateInstance().format(new Date());
        // already cached
        if (savedDate != null && savedDate.equals(today)) {
            loader.setVisibility(View.GONE);
            appDataJson = prefs.getString(appDataKey, null);
            // An empty cached string skips parsing and fetches instead.
            if (appDataJson.length() > 0) {
                try {
                    JSONArray allApps = new JSONArray(appDataJson);
                    for (int i = 0; i < allApps.length(); i++) {
                        JSONObject data = allApps.getJSONObject(i);
                        // An empty entry or an empty Application object marks the cache as bad:
                        // fetchApps is called and the loop stops. For example, if the second of
                        // three entries is {}, one item is already listed until a successful
                        // response clears appList and rebuilds it.
                        if (data.length() > 0) {
                            JSONObject obj = data.getJSONObject("Application");
                            if (obj.length() > 0) {
                                AppItem item = new AppItem();
                                item.setName(obj.getString("name"));
                                item.setIconUrl(obj.getString("icon"));
                                item.setPackageName(obj.getString("package_name"));
                                appList.add(item);
                            } else {
                                fetchApps();
                                return;
                            }
                        } else {
                            fetchApps();
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // Writing null removes both keys, so the next launch fetches; nothing is
                    // fetched now.
                    prefsEditor.putString(appDataKey, null);
                    prefsEditor.putString(dateKey, null);
                    prefsEditor.commit();
                }
            } else {
                fetchApps();
            }
        } else {
            fetchApps();
        }
    }

    private void fetchApps() {
        // api call url prepare
        Uri.Builder ucb = Uri.parse(StartActivity.appsApiUrl).buildUpon();
        ucb.appendPath(Uri.encode(appHelper.getPackageName()));
        ucb.appendPath(Uri.encode(StartActivity.supportEmail));
        ucb.appendPath(Uri.encode(appHelper.getAndroidId()));
        String apiUrl = ucb.build().toString() + ".json";
        Log.d("api_url", apiUrl);
        // api call (GET)
        JsonObjectRequest appsRequest = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The spinner is hidden whether or not the response can be used.
                        loader.setVisibility(View.GONE);
                        try {
                            // A "fail" status returns before anything is cached or refreshed; a
                            // missing status throws, and the catch below still refreshes the grid
                            // and shows the dialog.
                            if (response.getString("status").equals("fail")) {
                                return;
                            }
                            JSONArray allApps = response.getJSONArray("apps");
                            // An empty list also returns early, leaving the cache, the grid and
                            // the dialog untouched.
                            if (allApps.length() <= 0) {
                                return;
                            }
                            // if app data returned, cache it
                            if (response.has("app_info")) {
                                // app_info is cached only when present; otherwise the previously
                                // cached info stays and showUpdateDialog uses it.
                                appInfo = response.getJSONObject("app_info");
                                prefsEditor.putString(appInfoKey, appInfo.toString());
                            }
                            // get the app open date
                            String today = DateFormat.getDateInstance().format(new Date());
                            prefsEditor.putString(appDataKey, allApps.toString());
                            prefsEditor.putString(dateKey, today);
                            // commit runs before showUpdateDialog, which reads app_info back from
                            // preferences rather than from this response.
                            prefsEditor.commit();
                            // The fetched list replaces any cached items listed before it.
                            appList.clear();
                            for (int i = 0; i < allApps.length(); i++) {
                                JSONObject data = allApps.getJSONObject(i);
                                // Unlike the cached path, entries here are not checked for
                                // emptiness; a missing Application object throws, and the items
                                // added before it stay listed.
                                JSONObject obj = data.getJSONObject("Application");
                                AppItem item = new AppItem();
                                item.setName(obj.getString("name"));
                                item.setIconUrl(obj.getString("icon"));
                                item.setPackageName(obj.getString("package_name"));
                                // adding item to the list
                                appList.add(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // notifying list adapter about data changes
                        // so that it render the UI with updated data
                        appAdapter.notifyDataSetChanged();
                        // The dialog check runs after every response that passes both early
                        // returns, even when parsing stopped part way.
                        showUpdateDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the grid keeps whatever the cache supplied, which may be
                // nothing.
                loader.setVisibility(View.GONE);
            }
        });

        // Add the request to the RequestQueue.
        requestQueue.add(appsRequest);
    }

    private void showUpdateDialog() {
        try {
            String dataJson = prefs.getString(appInfoKey, null);
            // With no cached app_info, no dialog is shown.
            if (dataJson == null || dataJson.equals("")) {
                return;
            }
            JSONObject appInfo = new JSONObject(dataJson);
            // If any of these four keys is missing, a JSONException is thrown and caught, and no
            // dialog is shown.
            JSONObject extraSettings = appInfo.getJSONObject("extra_settings");
            String currentCode = appInfo.getString("current_version_code");
            String alternativePackage = appInfo.getString("alternative_package");
            String alternativeMessage = appInfo.getString("alternative_message");

            // A JSON null read with getString is the text "null": no package to install.
            if (alternativePackage != null && !alternativePackage.equals("") && !alternativePackage.equals("null")) {
                // A usable alternative package takes priority; the version-code check runs only
                // when there is none.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(extraSettings.getString("app_removal_title"));
                alertDialogBuilder.setMessage(alternativeMessage);
                // Both dialogs can only be dismissed with one of their buttons.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(
                        "Install",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Install opens the store page of the alternative package, not
                                // this app.
                                appHelper.openAppPage(alternativePackage);
                            }
                        });
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                    }
                });
                alertDialogBuilder.create().show();
            } else if (!currentCode.equals("") && !currentCode.equals(null) && !currentCode.equals("null")) {
                // The dialog appears only for codes above 2: for example, "3" shows it and "2"
                // returns. The code must be numeric text.
                if (Integer.parseInt(currentCode) <= 2) {
                    return;
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(extraSettings.getString("app_update_title"));
                alertDialogBuilder.setMessage(extraSettings.getString("app_update_message"));
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(
                        "Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Update opens this app's own listing.
                                appHelper.openAppPage(appPackage);
                            }
                        });
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                    }
                });
                alertDialogBuilder.create().show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One process-wide holder of a RequestQueue and an ImageLoader. The context from the first
     * getInstance call is kept; later calls ignore their argument.
     */
    public static class VolleySingleton {
        private static VolleySingleton instance;
        private static Context  appContext;
        private RequestQueue requestQueue;
        private ImageLoader imageLoader;
        private VolleySingleton (Context context) {
            appContext = context;
            // appContext must be set first, because building the queue reads its cache directory.
            requestQueue = getRequestQueue();

            imageLoader = new ImageLoader(requestQueue,
                    new ImageLoader.ImageCache() {
                        private final LruCache<String, Bitmap>
                                cache = new LruCache<String, Bitmap>(20);

                        @Override
                        public Bitmap getBitmap(String url) {
                            return cache.get(url);
                        }

                        @Override
                        public void putBitmap(String url, Bitmap bitmap) {
                            cache.put(url, bitmap);
                        }
                    });
        }

        /**
         * synchronized, so two first calls racing each other still create only one instance.
         */
        public static synchronized VolleySingleton getInstance(Context context) {
            if (instance == null) {
                instance = new VolleySingleton(context);
            }
            return instance;
        }

        public RequestQueue getRequestQueue() {
            if (requestQueue == null) {
                // 10 MB disk cache
                DiskBasedCache cache = new DiskBasedCache(appContext.getCacheDir(), 10 * 1024 * 1024);
                BasicNetwork network = new BasicNetwork(new HurlStack());
                requestQueue = new RequestQueue(cache, network);
                // Requests are dispatched only after the queue is started, so it is started as
                // soon as it is built.
                requestQueue.start();
            }
            return requestQueue;
        }

        public ImageLoader getImageLoader() {
            return imageLoader;
        }
    }

    /**
     * Grid adapter over the list it is given; StartActivity passes appList, so the count and rows
     * always read that list's current contents.
     */
    public class AppListAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        private List<AppItem> items;
        ImageLoader imageLoader;

        public AppListAdapter(Activity activity, List<AppItem> items) {
            this.activity = activity;
            this.items = items;
            imageLoader = VolleySingleton.getInstance(activity.getApplicationContext()).getImageLoader();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int location) {
            return items.get(location);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (inflater == null) {
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            // A recycled row view is reused, and every field is overwritten below for the new
            // position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.app_list, null);
            }

            if (imageLoader == null) {
                imageLoader = VolleySingleton.getInstance(activity.getApplicationContext()).getImageLoader();
            }
            NetworkImageView thumbNail = (NetworkImageView) convertView
                    .findViewById(R.id.thumbnail);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            final AppItem item = items.get(position);

            // Icons load through the shared ImageLoader, so an icon still in the 20-entry memory
            // cache shows without a new request.
            thumbNail.setImageUrl(item.getIconUrl(), imageLoader);
            title.setText(item.getName());

            return convertView;
        }
    }

    /**
     * Holder for one grid entry; values come straight from JSON getString calls, so a JSON null
     * arrives as the text "null".
     */
    public class AppItem {
        private String iconUrl, packageName, name;

        public String getPackageName() {
            return packageName;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getName() {
            return name;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
