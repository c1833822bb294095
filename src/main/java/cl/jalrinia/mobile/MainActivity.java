/*
 * Hosts the web app in a single WebView and gives its scripts a native bridge for voice notes,
 * file sharing, notifications and an app lock. Bridge methods are called from page scripts off the
 * UI thread, so most of them hop to it with runOnUiThread, and native results return to the page
 * by evaluating optional window.JalriNia* callbacks. Voice notes are recorded to a cache file and
 * sent with a PUT under the session cookies. That file stays in nativeVoiceFile after a failed
 * upload so a retry can resend it. Shared files are downloaded once into a per-session cache and
 * then handed to the system share sheet; multi-file jobs run in parallel and are cancelled by
 * bumping a generation counter. Permission prompts started in several places are matched back to
 * their callers by request code and pending flags in onRequestPermissionsResult, and the app lock
 * prompts on every resume while enabled.
 */
package cl.jalrinia.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the web app in one WebView and exposes native helpers to its scripts as
 * JalriNiaAndroid. On API 30+ the bottom margin is the larger of the navigation bar and
 * keyboard insets, so the page sits above the keyboard. A restored state is not reloaded, and a
 * chat named by the launching intent is opened after 450 ms. On a fresh start an OAuth redirect
 * intent takes precedence over loading home.
 */
public class MainActivity extends FragmentActivity {  static final String HOME = "https://nubexa.example/";  static final String SECURITY_PREFS = "jalrinia_security";  private static final String APP_LOCK_KEY = "app_lock_enabled";  private static final String CHANNEL_SOUND = "jalrinia_alerts";  private static final String CHANNEL_SILENT = "jalrinia_silent";  private static final String NOTIFICATION_MUTE_KEY = "notifications_muted";  private WebView web; private ValueCallback<Uri[]> uploadCallback; private PermissionRequest pendingMediaPermission; private boolean pendingVoicePermissionRequest=false; private boolean pendingNativeVoiceStart=false; private String pendingNativeVoiceAlias=""; private MediaRecorder nativeVoiceRecorder; private File nativeVoiceFile; private final ExecutorService voiceExecutor=Executors.newSingleThreadExecutor(); private final ExecutorService shareExecutor=Executors.newFixedThreadPool(3); private final ExecutorService prefetchExecutor=Executors.newSingleThreadExecutor(); private final AtomicInteger shareGeneration=new AtomicInteger();  private boolean authenticating=false, resumedOnce=false;  @Override protected void onCreate(Bundle state){  super.onCreate(state);  getWindow().setStatusBarColor(Color.rgb(245,246,248));  getWindow().setNavigationBarColor(Color.rgb(245,246,248));  getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);  FrameLayout root=new FrameLayout(this); root.setBackgroundColor(Color.rgb(245,246,248)); web=new WebView(this); web.setBackgroundColor(Color.rgb(245,246,248)); web.setLayerType(View.LAYER_TYPE_HARDWARE,null); root.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));  root.setOnApplyWindowInsetsListener((v,i)->{    int top,bottom;    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){        Insets sys=i.getInsets(WindowInsets.Type.systemBars());        Insets ime=i.getInsets(WindowInsets.Type.ime());        top=sys.top; bottom=Math.max(sys.bottom,ime.bottom);    } else {        top=i.getSystemWindowInsetTop(); bottom=i.getSystemWindowInsetBottom();    }    FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)web.getLayoutParams();    p.topMargin=top; p.bottomMargin=bottom; web.setLayoutParams(p); return Build.VERSION.SDK_INT>=Build.VERSION_CODES.R?WindowInsets.CONSUMED:i.consumeSystemWindowInsets();  });  setContentView(root); root.requestApplyInsets();  createNotificationChannels(); requestNotificationPermission();  configureWebView();  if(state!=null){ web.restoreState(state); final String chatAlias=notificationAlias(getIntent()); if(!chatAlias.isEmpty()) web.postDelayed(()->openNotificationChat(chatAlias),450); } else if(!handleOAuthIntent(getIntent())) { final String chatAlias=notificationAlias(getIntent()); loadHomeWithLegacySession(HOME+"?app=19"+(chatAlias.isEmpty()?"":"&chat=" + Uri.encode(chatAlias))); } }
  // Copies the session cookie from the legacy host when the main host has none, then loads the page.
  private void loadHomeWithLegacySession(String target){ CookieManager cookies=CookieManager.getInstance(); String homeCookies=cookies.getCookie(HOME); String legacyCookies=cookies.getCookie("https://legacy.nubexa.example/jalrinia/"); if((homeCookies==null||!homeCookies.contains("cb_session=")) && legacyCookies!=null){ for(String part:legacyCookies.split(";")){ String item=part.trim(); if(item.startsWith("cb_session=")){ cookies.setCookie(HOME,item+"; Path=/; Secure; HttpOnly; SameSite=Lax",ok->{cookies.flush(); web.loadUrl(target);}); return; } } } web.loadUrl(target); }  private boolean handleOAuthIntent(Intent intent){ Uri data=intent==null?null:intent.getData(); if(data==null||!"jalrinia".equals(data.getScheme())||!"oauth".equals(data.getHost())) return false; String code=data.getQueryParameter("code"); if(code==null||code.isEmpty()) return false; web.loadUrl(HOME+"auth/android/callback?code="+Uri.encode(code)); return true; }  private String notificationAlias(Intent intent){ String alias=intent==null?"":intent.getStringExtra("chat_alias"); return alias==null?"":alias.trim(); }  private void openNotificationChat(String alias){ if(alias==null||alias.trim().isEmpty()) return; web.evaluateJavascript("window.JalriNiaOpenChat && window.JalriNiaOpenChat("+JSONObject.quote(alias.trim())+")",null); }  @Override protected void onNewIntent(Intent intent){ super.onNewIntent(intent); setIntent(intent); if(!handleOAuthIntent(intent)) openNotificationChat(notificationAlias(intent)); }  private void configureWebView(){ WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true); s.setCacheMode(WebSettings.LOAD_DEFAULT); s.setMediaPlaybackRequiresUserGesture(false); s.setLoadsImagesAutomatically(true); s.setAllowFileAccess(false);  CookieManager cookies=CookieManager.getInstance(); cookies.setAcceptCookie(true); cookies.setAcceptThirdPartyCookies(web,true);  web.addJavascriptInterface(new Object(){ @JavascriptInterface public void shareFile(String path,String name){ runOnUiThread(()->downloadAndShare(path,name)); } @JavascriptInterface public void prepareFile(String path,String name){ prepareShareFile(path,name); } @JavascriptInterface public void shareFiles(String json){ runOnUiThread(()->downloadAndShareMany(json)); } @JavascriptInterface public void cancelShare(){ shareGeneration.incrementAndGet(); } @JavascriptInterface public void showNotification(String title,String body){ showCloudNotification(title,body,""); } @JavascriptInterface public void showChatNotification(String title,String body,String fromAlias){ showCloudNotification(title,body,fromAlias); } @JavascriptInterface public void clearNotifications(){ NotificationManager m=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); if(m!=null) m.cancelAll(); } @JavascriptInterface public void clearNotification(String id){ if(id==null||id.isEmpty()) return; getSharedPreferences(SECURITY_PREFS,MODE_PRIVATE).edit().putBoolean("resolved_"+id,true).apply(); NotificationManager m=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); if(m!=null) m.cancel(id.hashCode()); } @JavascriptInterface public void requestMicrophonePermission(){ runOnUiThread(()->{ if(ContextCompat.checkSelfPermission(MainActivity.this,android.Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED) notifyMicrophonePermission(true); else { pendingVoicePermissionRequest=true; requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO},910); } }); } @JavascriptInterface public void startNativeVoice(String alias){ runOnUiThread(()->requestNativeVoiceStart(alias)); } @JavascriptInterface public void cancelNativeVoice(){ runOnUiThread(()->stopNativeVoice(false,"",0)); } @JavascriptInterface public void finishNativeVoice(String alias,int duration,String id){ runOnUiThread(()->stopNativeVoice(true,id,duration)); } @JavascriptInterface public void retryNativeVoice(String alias,int duration,String id){ if(nativeVoiceFile!=null&&nativeVoiceFile.exists()&&nativeVoiceFile.length()>0) uploadNativeVoice(alias,duration,id); else notifyNativeVoiceError(id,"La grabación ya no está disponible"); } @JavascriptInterface public boolean notificationsMuted(){ return getSharedPreferences(SECURITY_PREFS,MODE_PRIVATE).getBoolean(NOTIFICATION_MUTE_KEY,false); } @JavascriptInterface public void setNotificationsMuted(boolean muted){ getSharedPreferences(SECURITY_PREFS,MODE_PRIVATE).edit().putBoolean(NOTIFICATION_MUTE_KEY,muted).apply(); } @JavascriptInterface public void registerPushToken(){ PushRegistrar.refreshToken(MainActivity.this); } @JavascriptInterface public boolean isAppLockAvailable(){ return canUseAppLock(); } @JavascriptInterface public boolean isAppLockEnabled(){ return appLockEnabled(); } @JavascriptInterface public void setAppLockEnabled(boolean enabled){ runOnUiThread(()->{
                // Turning the lock off needs no authentication: the flag is cleared and the page
                // is told straight away.
                if(!enabled){ saveAppLock(false); notifyAppLockChanged(false,"Bloqueo desactivado"); return; }
                // Enabling fails early when the device has no enrolled biometric and no screen
                // lock, because the prompt would have nothing to check against.
                if(!canUseAppLock()){ notifyAppLockChanged(false,"Configura una huella, rostro, PIN o clave en tu Samsung"); return; }
                // The flag is not saved here; the prompt callback saves it only after a successful
                // authentication, so a cancelled prompt leaves the lock off.
                requestAppUnlock(true);
            }); } },"JalriNiaAndroid");  web.setWebViewClient(new WebViewClient(){ @Override public void onPageFinished(WebView view,String url){ super.onPageFinished(view,url); CookieManager.getInstance().flush(); PushRegistrar.refreshToken(MainActivity.this); } @Override public void onReceivedHttpAuthRequest(WebView v,HttpAuthHandler h,String host,String realm){ h.cancel(); } @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){ Uri u=r.getUrl(); if("https".equals(u.getScheme())&&("nubexa.example".equals(u.getHost())||"www.nubexa.example".equals(u.getHost())||"legacy.nubexa.example".equals(u.getHost()))){
                // Google sign-in is opened in the external browser.
                if(u.getPath()!=null&&(u.getPath().endsWith("/jalrinia/auth/google")||u.getPath().equals("/auth/google"))){ Uri google=u.buildUpon().appendQueryParameter("platform","android").build(); try{ startActivity(new Intent(Intent.ACTION_VIEW,google)); }catch(ActivityNotFoundException ignored){} return true; }
                // Only https on the listed hosts stays in the WebView. Any other URL, including
                // http on those hosts, is handed to an outside app below, if one handles it.
                return false;
            } try{ startActivity(new Intent(Intent.ACTION_VIEW,u)); }catch(ActivityNotFoundException ignored){} return true; }  });  web.setWebChromeClient(new WebChromeClient(){ @Override public void onPermissionRequest(PermissionRequest r){ runOnUiThread(()->{
                String origin=r.getOrigin().toString().replaceAll("/$","");
                // Only these two origins can be granted capture resources; any other page that
                // asks is denied outright.
                if(!"https://nubexa.example".equals(origin)&&!"https://legacy.nubexa.example".equals(origin)){ r.deny(); return; }
                // Only microphone capture needs an app-level permission check here, so the loop
                // just records whether any requested resource is audio.
                boolean audio=false; for(String resource:r.getResources()) if(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) audio=true;
                // When the app lacks RECORD_AUDIO the WebView request is parked and answered later
                // under code 909 in onRequestPermissionsResult. Otherwise every requested resource
                // is granted at once.
                if(audio && ContextCompat.checkSelfPermission(MainActivity.this,android.Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){ pendingMediaPermission=r; requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO},909); } else r.grant(r.getResources());
            }); } @Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> cb,FileChooserParams p){ if(uploadCallback!=null) uploadCallback.onReceiveValue(null); uploadCallback=cb; try{ Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*"); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true); startActivityForResult(Intent.createChooser(i,"Seleccionar archivos"),42); return true; }catch(Exception e){ uploadCallback=null; return false; } }  });  web.setDownloadListener((url,ua,disposition,mime,len)->{ try{ String name=URLUtil.guessFileName(url,disposition,mime); DownloadManager.Request req=new DownloadManager.Request(Uri.parse(url)); String ck=CookieManager.getInstance().getCookie(HOME); if(ck!=null&&!ck.isEmpty()) req.addRequestHeader("Cookie",ck); req.setTitle(name); req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,name); ((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(req); Toast.makeText(this,"Descargando archivo…",Toast.LENGTH_SHORT).show(); }catch(Exception e){Toast.makeText(this,"No se pudo descargar",Toast.LENGTH_SHORT).show();} }); }

  /**
   * Posts to the WebView's thread because callers include executor threads, and evaluateJavascript
   * must run on the UI thread.
   */
  private void notifyNativeJs(String script){ web.post(()->web.evaluateJavascript(script,null)); }
  /**
   * A second start while a recorder exists is ignored. The alias is saved here and later used by
   * the upload, so a chat must be open first. Without the microphone permission the start is
   * deferred: flag pendingNativeVoiceStart, request code 911, and beginNativeVoice runs from
   * onRequestPermissionsResult once granted.
   */
  private void requestNativeVoiceStart(String alias){ if(nativeVoiceRecorder!=null)return; pendingNativeVoiceAlias=alias==null?"":alias.trim(); if(pendingNativeVoiceAlias.isEmpty()){ notifyNativeVoiceError("","Abre un chat antes de grabar"); return; } if(ContextCompat.checkSelfPermission(this,android.Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){ pendingNativeVoiceStart=true; requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO},911); return; } beginNativeVoice(); }
  /**
   * Deletes the previous recording first, which ends any chance of retrying it. Each file gets a
   * timestamped name in the cache dir and is recorded as AAC in an MPEG-4 container at 44.1 kHz
   * and 96 kbps. The recorder is stored in nativeVoiceRecorder before configuration, so on any
   * failure the catch can release it, remove the partial file and report the error to the page.
   */
  private void beginNativeVoice(){ try{ if(nativeVoiceFile!=null&&nativeVoiceFile.exists()) nativeVoiceFile.delete(); nativeVoiceFile=new File(getCacheDir(),"jalrinia-voice-"+System.currentTimeMillis()+".m4a"); MediaRecorder r=Build.VERSION.SDK_INT>=Build.VERSION_CODES.S?new MediaRecorder(this):new MediaRecorder(); nativeVoiceRecorder=r; r.setAudioSource(MediaRecorder.AudioSource.MIC); r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); r.setAudioSamplingRate(44100); r.setAudioEncodingBitRate(96000); r.setOutputFile(nativeVoiceFile.getAbsolutePath()); r.prepare(); r.start(); notifyNativeJs("window.JalriNiaNativeVoiceStarted&&window.JalriNiaNativeVoiceStarted();"); }catch(Exception e){ releaseNativeRecorder(); if(nativeVoiceFile!=null)nativeVoiceFile.delete(); nativeVoiceFile=null; notifyNativeVoiceError("","No se pudo iniciar el micrófono"); } }
  /**
   * Release errors are swallowed, and the field is nulled either way so the other methods see that
   * no recording is active.
   */
  private void releaseNativeRecorder(){ if(nativeVoiceRecorder==null)return; try{nativeVoiceRecorder.release();}catch(Exception ignored){} nativeVoiceRecorder=null; }
  /**
   * stop() throws when too little audio was captured, and that case is treated like a missing
   * file. On cancel the file is deleted and the page told. On send, files under 128 bytes count as
   * empty. The upload uses the alias saved at start, not the one the page passes to
   * finishNativeVoice, and a reported duration of 0 becomes 1.
   */
  private void stopNativeVoice(boolean send,String id,int duration){ MediaRecorder r=nativeVoiceRecorder; if(r==null)return; boolean ok=true; try{r.stop();}catch(Exception e){ok=false;} releaseNativeRecorder(); if(!send){ if(nativeVoiceFile!=null)nativeVoiceFile.delete(); nativeVoiceFile=null; notifyNativeJs("window.JalriNiaNativeVoiceCancelled&&window.JalriNiaNativeVoiceCancelled();"); return; } if(!ok||nativeVoiceFile==null||!nativeVoiceFile.exists()||nativeVoiceFile.length()<128){ if(nativeVoiceFile!=null)nativeVoiceFile.delete(); nativeVoiceFile=null; notifyNativeVoiceError(id,"No se grabó audio. Intenta nuevamente"); return; } uploadNativeVoice(pendingNativeVoiceAlias,Math.max(1,duration),id); }
  /**
   * JSONObject.quote turns both values into quoted, escaped string literals, so any message text
   * can be spliced into the script; a null id becomes an empty string.
   */
  private void notifyNativeVoiceError(String id,String reason){ notifyNativeJs("window.JalriNiaNativeVoiceError&&window.JalriNiaNativeVoiceError("+JSONObject.quote(id==null?"":id)+","+JSONObject.quote(reason)+");"); }
  /**
   * Checks the file before leaving the UI thread, then streams it with a fixed-length PUT on the
   * single voice thread, so uploads run one at a time. Progress is posted at most every 150 ms and
   * capped at 99; for example 32768 of 65536 bytes sent gives 50. A non-2xx reply throws with the
   * server's "error" field when the body is JSON, and that message reaches the page. On success
   * the reply JSON is passed to JalriNiaNativeVoiceSent and the file deleted; on failure it is
   * kept for retryNativeVoice.
   */
  private void uploadNativeVoice(String alias,int duration,String id){ File src=nativeVoiceFile; if(src==null||!src.exists()||src.length()<128){ notifyNativeVoiceError(id,"La grabación no está disponible"); return; } voiceExecutor.execute(()->{ HttpURLConnection c=null; try{ String url=HOME+"api/chats/"+URLEncoder.encode(alias,StandardCharsets.UTF_8.toString())+"/voice?duration="+Math.max(1,duration); c=(HttpURLConnection)new URL(url).openConnection(); c.setRequestMethod("PUT"); c.setDoOutput(true); c.setConnectTimeout(20000); c.setReadTimeout(120000); c.setRequestProperty("Content-Type","audio/mp4"); String cookies=currentCookies(); if(!cookies.isEmpty()) c.setRequestProperty("Cookie",cookies); c.setFixedLengthStreamingMode(src.length()); long total=src.length(); try(FileInputStream in=new FileInputStream(src); OutputStream out=c.getOutputStream()){ byte[] buffer=new byte[65536]; int read; long sent=0,last=0; while((read=in.read(buffer))!=-1){ out.write(buffer,0,read); sent+=read; long now=SystemClock.elapsedRealtime(); if(now-last>150){ int percent=(int)Math.min(99,(sent*100)/total); notifyNativeJs("window.JalriNiaNativeVoiceProgress&&window.JalriNiaNativeVoiceProgress("+JSONObject.quote(id)+","+percent+");"); last=now; } } } int code=c.getResponseCode(); InputStream s=(code>=200&&code<300)?c.getInputStream():c.getErrorStream(); ByteArrayOutputStream b=new ByteArrayOutputStream(); if(s!=null){byte[] buffer=new byte[8192]; int r; while((r=s.read(buffer))!=-1)b.write(buffer,0,r); s.close();} String response=b.toString(StandardCharsets.UTF_8.name()); if(code<200||code>=300){ String error; try{ error=new JSONObject(response).optString("error","No se pudo enviar la nota"); }catch(Exception parse){ error="No se pudo enviar la nota"; } throw new Exception(error); } JSONObject sent=new JSONObject(response); notifyNativeJs("window.JalriNiaNativeVoiceSent&&window.JalriNiaNativeVoiceSent("+JSONObject.quote(id)+","+sent.toString()+");"); src.delete(); if(nativeVoiceFile==src)nativeVoiceFile=null; }catch(Exception e){ notifyNativeVoiceError(id,e.getMessage()==null?"No se pudo enviar la nota":e.getMessage()); }finally{ if(c!=null)c.disconnect(); } }); }
  /**
   * The boolean is concatenated as the JavaScript literal true or false.
   */
  private void notifyMicrophonePermission(boolean granted){ notifyNativeJs("window.JalriNiaMicrophonePermission&&window.JalriNiaMicrophonePermission("+granted+");"); }

  /**
   * Two channels let the mute preference pick between a loud, vibrating channel and a soundless
   * one. The instance overload builds its id from the clock masked with 0x7fffffff, which clears
   * the sign bit so the id is never negative. The PendingIntent request code is the alias hash, so
   * each chat has its own intent and FLAG_UPDATE_CURRENT refreshes its extras; an empty alias uses
   * 0. CLEAR_TOP with SINGLE_TOP brings back the running activity, whose onNewIntent opens the
   * chat. On API 33+ nothing is shown without POST_NOTIFICATIONS, and currentCookies returns ""
   * instead of null so callers can skip the Cookie header.
   */
  private void createNotificationChannels(){ NotificationManager m=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); NotificationChannel loud=new NotificationChannel(CHANNEL_SOUND,"Mensajes y transferencias",NotificationManager.IMPORTANCE_HIGH); loud.setDescription("Avisos de chat y archivos de Nubexa"); loud.enableVibration(true); NotificationChannel silent=new NotificationChannel(CHANNEL_SILENT,"Avisos silenciosos",NotificationManager.IMPORTANCE_DEFAULT); silent.setDescription("Avisos de Nubexa sin sonido"); silent.setSound(null,null); silent.enableVibration(false); m.createNotificationChannel(loud); m.createNotificationChannel(silent); }  private void requestNotificationPermission(){ if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},73); }  private void showCloudNotification(String title,String body,String fromAlias){ showCloudNotification(this,title,body,fromAlias,(int)(System.currentTimeMillis()&0x7fffffff)); }  static void showCloudNotification(Context context,String title,String body,String fromAlias,int id){ if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context,android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) return; boolean muted=context.getSharedPreferences(SECURITY_PREFS,MODE_PRIVATE).getBoolean(NOTIFICATION_MUTE_KEY,false); String alias=fromAlias==null?"":fromAlias.trim(); Intent intent=new Intent(context,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("chat_alias",alias); PendingIntent open=PendingIntent.getActivity(context,alias.isEmpty()?0:alias.hashCode(),intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); NotificationCompat.Builder b=new NotificationCompat.Builder(context,muted?CHANNEL_SILENT:CHANNEL_SOUND).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title==null||title.isEmpty()?"Nubexa":title).setContentText(body==null?"":body).setStyle(new NotificationCompat.BigTextStyle().bigText(body==null?"":body)).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(open); NotificationManager m=(NotificationManager)context.getSystemService(NOTIFICATION_SERVICE); m.notify(id,b.build()); }   private String currentCookies(){ String cookie=CookieManager.getInstance().getCookie(HOME); return cookie==null?"":cookie; }
  // The cache key includes the session cookies so cached files are not shared between accounts.
  private File shareCacheFile(String path,String name) { File dir=new File(getCacheDir(),"shared-v3"); if(!dir.exists()) dir.mkdirs(); String key=currentCookies()+"|"+path; return new File(dir,Integer.toHexString(key.hashCode())+"-"+name.replaceAll("[^a-zA-Z0-9._ -]","_")); }
  /**
   * Receives byte counts as they arrive: each chunk's length during a download, or the whole file
   * length once on a cache hit. Throwing from it aborts the transfer, which is how share
   * cancellation stops a download.
   */
  interface ShareProgress { void onBytes(long bytes) throws Exception; }
  /**
   * Overload without progress, used by the background prefetch and by single-file sharing.
   */
  private File fetchShareFile(String path,String name) throws Exception { return fetchShareFile(path,name,null); }
  /**
   * A non-empty cached file is returned without any request. Otherwise the body is written to a
   * ".part-<thread id>" sibling so parallel fetches of the same file never share a temp file, and
   * any read or write error removes it. If another thread already produced the target, the rename
   * is skipped and the leftover part deleted. Only status 200 is accepted.
   */
  private File fetchShareFile(String path,String name,ShareProgress progress) throws Exception { File target=shareCacheFile(path,name); if(target.exists()&&target.length()>0){ if(progress!=null)progress.onBytes(target.length()); return target; } String api=HOME+"api/file?path="+URLEncoder.encode(path,StandardCharsets.UTF_8.toString()); HttpURLConnection conn=(HttpURLConnection)new URL(api).openConnection(); try{ String cookies=currentCookies(); if(!cookies.isEmpty()) conn.setRequestProperty("Cookie",cookies); conn.connect(); if(conn.getResponseCode()!=200) throw new Exception("Descarga fallida"); File part=new File(target.getParentFile(),target.getName()+".part-"+Thread.currentThread().getId()); try(InputStream in=conn.getInputStream(); FileOutputStream out=new FileOutputStream(part)){ byte[] buffer=new byte[65536]; int read; while((read=in.read(buffer))!=-1){ out.write(buffer,0,read); if(progress!=null)progress.onBytes(read); } } catch(Exception e) { if(part.exists())part.delete(); throw e; } if(!target.exists() && !part.renameTo(target)) throw new Exception("No se pudo preparar el archivo"); if(part.exists())part.delete(); return target; } finally { conn.disconnect(); } }
  /**
   * Runs on the bridge thread and returns at once. Downloads go to a single prefetch thread one
   * after another, and failures are dropped because a later share will fetch the file again.
   */
  private void prepareShareFile(String path,String name) { File target=shareCacheFile(path,name); if(target.exists()&&target.length()>0) return; prefetchExecutor.execute(()->{try{fetchShareFile(path,name);}catch(Exception ignored){}}); }
  /**
   * The FileProvider authority is the package name plus ".files". The URI is also set as ClipData
   * so the read grant flag reaches the app picked in the chooser. The MIME type is guessed from
   * the display name and falls back to application/octet-stream.
   */
  private void openShareSheet(File file,String name) { try{ Uri uri=FileProvider.getUriForFile(this,getPackageName()+".files",file); Intent i=new Intent(Intent.ACTION_SEND); String mime=URLConnection.guessContentTypeFromName(name); i.setType(mime==null?"application/octet-stream":mime); i.putExtra(Intent.EXTRA_STREAM,uri); i.setClipData(ClipData.newRawUri(name,uri)); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(Intent.createChooser(i,"Compartir archivo")); }catch(Exception e){ Toast.makeText(this,"No se pudo abrir el menú para compartir",Toast.LENGTH_SHORT).show(); } }

  private void openShareSheetMany(ArrayList<File> files) { try{ if(files.isEmpty()) throw new Exception("Sin archivos"); ArrayList<Uri> uris=new ArrayList<>(); for(File file:files) uris.add(FileProvider.getUriForFile(this,getPackageName()+".files",file)); Intent i=new Intent(Intent.ACTION_SEND_MULTIPLE); i.setType("*/*"); i.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris); ClipData clip=ClipData.newRawUri(files.get(0).getName(),uris.get(0)); for(int index=1;index<uris.size();index++) clip.addItem(new ClipData.Item(uris.get(index))); i.setClipData(clip); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(Intent.createChooser(i,"Compartir archivos")); }catch(Exception e){ Toast.makeText(this,"No se pudo abrir el menú para compartir",Toast.LENGTH_SHORT).show(); } }
  // Reports progress at most every 180 ms unless forced; the last value is the estimated seconds left.
  private void sendShareProgress(int completed,int total,long bytes,long expectedBytes,long started,AtomicLong lastReport,boolean force){ long now=SystemClock.elapsedRealtime(); long previous=lastReport.get(); if(!force&&now-previous<180) return; if(!force){ if(!lastReport.compareAndSet(previous,now)) return; } else lastReport.set(now); int percent=expectedBytes>0?(int)Math.min(99,bytes*100L/expectedBytes):Math.min(99,completed*100/total); long elapsed=Math.max(1,now-started); int seconds=elapsed>500&&bytes>0&&expectedBytes>bytes?(int)Math.max(1,Math.ceil((expectedBytes-bytes)/(bytes/(elapsed/1000.0)))):0; String script="window.JalriNiaShareProgress&&window.JalriNiaShareProgress("+completed+","+total+","+percent+","+seconds+");"; notifyNativeJs(script); }
  /**
   * Incrementing shareGeneration marks this job as current, and cancelShare or a newer job bumps
   * it again, so older tasks throw "Cancelled" at their next progress callback. At least two items
   * are required. Declared sizes are summed for byte-based progress, and a missing size counts as
   * 0. Each file is fetched on the three-thread pool into its own slot of result. Only the task
   * that brings the count to total while no task has failed sends 100% and opens the share sheet.
   * The first failure of a current job reports one error, and since a failed task never increments
   * completed, no share sheet opens afterwards.
   */
  private void downloadAndShareMany(String value) { int generation=shareGeneration.incrementAndGet(); try{ JSONArray items=new JSONArray(value); int total=items.length(); if(total<2) throw new Exception("Se requieren varios archivos"); String[] paths=new String[total]; String[] names=new String[total]; File[] result=new File[total]; long expectedBytes=0; for(int i=0;i<total;i++){ JSONObject item=items.getJSONObject(i); paths[i]=item.getString("path"); names[i]=item.getString("name"); expectedBytes+=Math.max(0,item.optLong("size",0)); } final long totalBytes=expectedBytes; long started=SystemClock.elapsedRealtime(); AtomicLong bytesDone=new AtomicLong(); AtomicLong lastReport=new AtomicLong(); AtomicInteger completed=new AtomicInteger(); AtomicBoolean failed=new AtomicBoolean(false); for(int i=0;i<total;i++){ final int index=i; shareExecutor.execute(()->{ try{ result[index]=fetchShareFile(paths[index],names[index],bytes->{ if(shareGeneration.get()!=generation) throw new Exception("Cancelado"); long done=bytesDone.addAndGet(bytes); sendShareProgress(completed.get(),total,done,totalBytes,started,lastReport,false); }); if(shareGeneration.get()!=generation) throw new Exception("Cancelado"); int done=completed.incrementAndGet(); sendShareProgress(done,total,bytesDone.get(),totalBytes,started,lastReport,true); if(done==total && !failed.get()){ ArrayList<File> files=new ArrayList<>(); for(File f:result) files.add(f); runOnUiThread(()->{web.evaluateJavascript("window.JalriNiaShareProgress&&window.JalriNiaShareProgress("+total+","+total+",100,0);window.JalriNiaShareReady&&window.JalriNiaShareReady();",null); openShareSheetMany(files);}); } }catch(Exception e){ if(shareGeneration.get()==generation && failed.compareAndSet(false,true)) runOnUiThread(()->web.evaluateJavascript("window.JalriNiaShareError&&window.JalriNiaShareError();",null)); } }); } }catch(Exception e){ web.evaluateJavascript("window.JalriNiaShareError&&window.JalriNiaShareError();",null); } }

  /**
   * Called on the UI thread, so a cached file opens the share sheet immediately. Otherwise the
   * fetch runs on the share pool and the result hops back to the UI thread. This single-file path
   * does not check the generation counter, so cancelShare does not stop it.
   */
  private void downloadAndShare(String path,String name) { File cached=shareCacheFile(path,name); if(cached.exists()&&cached.length()>0){ openShareSheet(cached,name); return; } Toast.makeText(this,"Preparando para compartir…",Toast.LENGTH_SHORT).show(); shareExecutor.execute(()->{ try{ File target=fetchShareFile(path,name); runOnUiThread(()->openShareSheet(target,name)); }catch(Exception e){ runOnUiThread(()->Toast.makeText(this,"No se pudo compartir",Toast.LENGTH_SHORT).show()); } }); }

  /**
   * Accepts weak biometrics or the device PIN, pattern or password; any status other than
   * BIOMETRIC_SUCCESS, such as nothing enrolled, counts as unavailable.
   */
  private boolean canUseAppLock(){ return BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)==BiometricManager.BIOMETRIC_SUCCESS; }
  /**
   * Defaults to false, so the lock is off until it has been enabled once.
   */
  private boolean appLockEnabled(){ return getSharedPreferences(SECURITY_PREFS,MODE_PRIVATE).getBoolean(APP_LOCK_KEY,false); }
  /**
   * apply() writes asynchronously; the in-memory value is updated at once, so an immediate read
   * sees it.
   */
  private void saveAppLock(boolean value){ getSharedPreferences(SECURITY_PREFS,MODE_PRIVATE).edit().putBoolean(APP_LOCK_KEY,value).apply(); }
  /**
   * Calls evaluateJavascript directly, so it must be called on the UI thread; its callers here run
   * through runOnUiThread or the prompt's main executor.
   */
  private void notifyAppLockChanged(boolean enabled,String message){ String quoted=JSONObject.quote(message); web.evaluateJavascript("window.JalriNiaAppLockChanged&&window.JalriNiaAppLockChanged("+enabled+","+quoted+");",null); }
  /**
   * The authenticating flag stops a second prompt from stacking on one already showing, for
   * example when a resume happens during the prompt. For unlocking, the page is hidden before the
   * prompt and shown only on success. An error or cancel falls back to the locked dialog. In
   * enabling mode the page stays visible, and the flag is saved only on success.
   */
  private void requestAppUnlock(boolean enabling){ if(authenticating)return; if(!canUseAppLock()){ if(enabling)notifyAppLockChanged(false,"Configura una huella, rostro, PIN o clave en tu Samsung"); else web.setVisibility(View.VISIBLE); return; } authenticating=true; if(!enabling)web.setVisibility(View.INVISIBLE); BiometricPrompt prompt=new BiometricPrompt(this,ContextCompat.getMainExecutor(this),new BiometricPrompt.AuthenticationCallback(){ @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result){ super.onAuthenticationSucceeded(result); authenticating=false; web.setVisibility(View.VISIBLE); if(enabling){ saveAppLock(true); notifyAppLockChanged(true,"Bloqueo activado correctamente"); } } @Override public void onAuthenticationError(int code,CharSequence message){ super.onAuthenticationError(code,message); authenticating=false; if(enabling){ web.setVisibility(View.VISIBLE); notifyAppLockChanged(false,"No se activó el bloqueo"); } else showLockedDialog(); } }); BiometricPrompt.PromptInfo info=new BiometricPrompt.PromptInfo.Builder().setTitle(enabling?"Activar protección":"Desbloquear Nubexa").setSubtitle("Usa tu huella, rostro o clave del teléfono").setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL).build(); prompt.authenticate(info); }
  /**
   * The dialog cannot be dismissed, so the user must either authenticate again or close the task
   * entirely.
   */
  private void showLockedDialog(){ web.setVisibility(View.INVISIBLE); new AlertDialog.Builder(this).setTitle("Nubexa está bloqueado").setMessage("Confirma tu identidad para entrar.").setCancelable(false).setPositiveButton("Desbloquear",(d,w)->requestAppUnlock(false)).setNegativeButton("Cerrar",(d,w)->finishAndRemoveTask()).show(); }
  /**
   * Results are routed by request code: 909 answers the parked WebView capture request, 910
   * reports to the page's microphone query, and 911 resumes or rejects a deferred voice start.
   * Each pending value is cleared before it is used, so a repeated result is ignored. Code 73
   * (notifications) needs no follow-up. Only results[0] is read because each request asks for one
   * permission.
   */
  private void showLogin(HttpAuthHandler h) { LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); int pad=(int)(24*getResources().getDisplayMetrics().density); box.setPadding(pad,0,pad,0); EditText user=new EditText(this); user.setHint("Usuario"); EditText pass=new EditText(this); pass.setHint("Contraseña"); pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); box.addView(user); box.addView(pass); new AlertDialog.Builder(this).setTitle("Entrar a Nubexa").setView(box).setPositiveButton("Entrar",(d,w)->{getPreferences(MODE_PRIVATE).edit().putString("user",user.getText().toString()).putString("pass",pass.getText().toString()).apply(); h.proceed(user.getText().toString(),pass.getText().toString());}).setNegativeButton("Cancelar",(d,w)->h.cancel()).show(); }  @Override public void onRequestPermissionsResult(int code,String[] perms,int[] results){ super.onRequestPermissionsResult(code,perms,results); if(code==909 && pendingMediaPermission!=null){ PermissionRequest r=pendingMediaPermission; pendingMediaPermission=null; if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED) r.grant(r.getResources()); else r.deny(); } if(code==910&&pendingVoicePermissionRequest){pendingVoicePermissionRequest=false; notifyMicrophonePermission(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED);} if(code==911&&pendingNativeVoiceStart){pendingNativeVoiceStart=false; if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)beginNativeVoice(); else notifyNativeVoiceError("","Activa el permiso de micrófono para grabar");} }
  /**
   * The chooser callback is always answered, with null when nothing was picked, because the
   * WebView waits for it before opening another chooser. Multiple picks arrive in ClipData and a
   * single one in getData; persistable grants are attempted and failures ignored. Back goes to the
   * page's JalriNiaBack when it is defined. The result arrives JSON-encoded, hence the quoted
   * "browser", and with no history nothing happens.
   */
  @Override protected void onActivityResult(int req,int result,Intent data){ super.onActivityResult(req,result,data); if(req==42&&uploadCallback!=null){ ArrayList<Uri> uris=new ArrayList<>(); if(result==Activity.RESULT_OK&&data!=null){ if(data.getClipData()!=null){ for(int i=0;i<data.getClipData().getItemCount();i++){Uri u=data.getClipData().getItemAt(i).getUri(); uris.add(u); try{getContentResolver().takePersistableUriPermission(u,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){}} } else if(data.getData()!=null){ uris.add(data.getData()); try{getContentResolver().takePersistableUriPermission(data.getData(),Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){} } } uploadCallback.onReceiveValue(uris.isEmpty()?null:uris.toArray(new Uri[0])); uploadCallback=null; } }  @Override public void onBackPressed(){ web.evaluateJavascript("window.JalriNiaBack ? (window.JalriNiaBack(), 'handled') : 'browser'",v->{ if("\"browser\"".equals(v)&&web.canGoBack()) web.goBack(); }); }  @Override protected void onSaveInstanceState(Bundle out){ web.saveState(out); super.onSaveInstanceState(out); }  @Override protected void onResume(){
    // The activity must be resumed by super first; the WebView is resumed next so its timers and
    // media continue after onPause.
    super.onResume();
    web.onResume();
    // Skipped while a prompt is already up, since closing the prompt itself triggers another
    // resume.
    if(appLockEnabled()&&!authenticating){
        // The first resume after launch waits 350 ms, and later resumes wait 180 ms.
        long delay=resumedOnce?180:350;
        // Posting through the WebView delays the prompt; requestAppUnlock re-checks
        // authenticating, so a prompt opened meanwhile is not doubled.
        web.postDelayed(()->requestAppUnlock(false),delay);
    }
    // Set after the check so the longer first-resume delay is used exactly once.
    resumedOnce=true;
}
/**
 * Cookies are flushed so the session survives if the process is killed. A recording in progress is
 * discarded and the page told it was cancelled, because the microphone is not kept once the
 * activity pauses.
 */
@Override protected void onPause(){ CookieManager.getInstance().flush(); if(nativeVoiceRecorder!=null) stopNativeVoice(false,"",0); web.onPause(); super.onPause(); }
/**
 * Flushes cookies again in case they changed after onPause.
 */
@Override protected void onStop(){ CookieManager.getInstance().flush(); super.onStop(); }
/**
 * shutdownNow interrupts voice uploads, share downloads and prefetches still running. The WebView
 * is destroyed only after pending recording and cookie work has been handled, and before
 * super.onDestroy.
 */
@Override protected void onDestroy(){ CookieManager.getInstance().flush(); if(nativeVoiceRecorder!=null) stopNativeVoice(false,"",0); voiceExecutor.shutdownNow(); shareExecutor.shutdownNow(); prefetchExecutor.shutdownNow(); web.destroy(); super.onDestroy(); } }
