/*
 * Decides which media URLs a host object may stream, then opens them through a connection wrapper
 * that tries alternative sources, follows redirects by hand and rewrites HLS playlists. While a
 * source is parsed, recordSource keeps same-path alternatives for each "src" value in a
 * short-lived pending table. accept then moves them into a per-owner Grant bound to the owner's
 * current session cookie. prepare leaves the owner in a thread-local that the next open on the
 * same thread consumes, so prepare must come first. Each connection step rechecks the grant, and
 * each redirect target or playlist entry is added to it.
 */
package com.selrivel.app;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PrinceHostPlayback{
 /**
  * Every request in Connection.execute is created through this factory, so replacing it changes
  * how all media connections are opened.
  */
 static Connections connections=url->(HttpURLConnection)url.openConnection();
 /**
  * Hands the owner from prepare to open on the same thread; open clears it, so one prepare
  * authorises one open.
  */
 private static final ThreadLocal<Object>opening=new ThreadLocal<>();
 /**
  * Weak keys let a grant go away with its owner; WeakHashMap is not synchronized, so every access
  * holds this map's monitor.
  */
 private static final Map<Object,Grant>grants=new WeakHashMap<>();
 /**
  * Keyed by canonical primary URL in insertion order; a 33rd entry evicts the eldest, so at most
  * 32 are waiting for accept.
  */
 private static final LinkedHashMap<String,Pending>pending=new LinkedHashMap<String,Pending>(){protected boolean removeEldestEntry(Map.Entry<String,Pending>eldest){return size()>32;}};
 private static final String UA="VLC/3.0.20 LibVLC/3.0.20";

 /**
  * Ignores its argument and returns the configured site URL.
  */
 public static String panel(String raw){return BuildConfig.TV_SITE_URL;}

 /**
  * getDeclaredField searches only the owner's exact runtime class, so a field declared in a
  * superclass throws NoSuchFieldException.
  */
 private static Object field(Object owner,String name)throws Exception{Field f=owner.getClass().getDeclaredField(name);f.setAccessible(true);return f.get(owner);}
 /**
  * The session key comes from the no-argument cookie method of the owner's vault field; reflection
  * failures propagate, and callers treat them as refusal.
  */
 private static String cookie(Object owner)throws Exception{Object vault=field(owner,"vault");Method cookie=vault.getClass().getDeclaredMethod("cookie");cookie.setAccessible(true);return(String)cookie.invoke(vault);}

 // Only plain http(s) URLs to public hosts other than the panel itself are accepted.
 private static String canonical(String raw)throws IOException{URL url=new URL(raw);String host=url.getHost().toLowerCase(Locale.ROOT);if(!url.getProtocol().matches("https?")||url.getUserInfo()!=null||host.isEmpty()||host.equals("localhost")||host.indexOf(':')>=0||host.startsWith("127.")||host.startsWith("0.")||host.startsWith("169.254.")||host.startsWith("192.168.")||host.startsWith("10.")||host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")||url.getRef()!=null)throw new IOException("UNTRUSTED_PROVIDER_MEDIA");if(host.equals("203.0.113.10"))throw new IOException("PANEL_MEDIA_FORBIDDEN");return url.toExternalForm();}
 /**
  * Returns the JSON value unchanged; recordSource only records fallback data as a side effect.
  */
 public static String readSource(JSONObject object,String key) throws JSONException{return recordSource(object,key,object.getString(key));}
 public static String optSource(JSONObject object,String key){return recordSource(object,key,object.optString(key));}
 public static String optSource(JSONObject object,String key,String fallback){return recordSource(object,key,object.optString(key,fallback));}
 private static String recordSource(JSONObject object,String key,String raw){if(!"src".equals(key))return raw;try{String primary=canonical(raw);URL primaryURL=new URL(primary);List<String>alt=new ArrayList<>();JSONArray array=object.optJSONArray("srcAlternatives");if(array!=null)for(int i=0;i<array.length();i++)try{String candidate=canonical(array.getString(i));URL url=new URL(candidate);if(!primaryURL.getPath().equals(url.getPath())||!Objects.equals(primaryURL.getQuery(),url.getQuery()))throw new IOException("INVALID_PROVIDER_ALTERNATIVE");if(!primary.equals(candidate)&&!alt.contains(candidate))alt.add(candidate);}catch(Exception e){android.util.Log.w("PrinceHost","Rejected provider alternative");}synchronized(pending){pending.put(primary,new Pending(alt));}}catch(IOException e){android.util.Log.w("PrinceHost","Source not eligible for direct fallback");}return raw;}

 /**
  * The path must be /live, /movie or /series, two segments, then 1–30 digits and a 2–5 character
  * extension, as in /live/a/b/123.ts, and the cookie must be non-empty. A new cookie replaces the
  * whole grant. Pending alternatives are removed even when stale but attached only within 60 s.
  * The source always gets an alternatives entry, empty when none are attached. Locks are taken in
  * the order grants, then pending.
  */
 public static boolean accept(Object owner,Uri uri){if(uri==null)return false;try{String source=canonical(uri.toString());if(!new URL(source).getPath().matches("/(?:live|movie|series)/[^/]+/[^/]+/[0-9]{1,30}\\.[a-zA-Z0-9]{2,5}"))return false;String key=cookie(owner);if(key!=null&&!key.isEmpty()){synchronized(grants){Grant grant=grants.get(owner);if(grant==null||!grant.session.equals(key)){grant=new Grant(key);grants.put(owner,grant);}grant.urls.put(source,true);Pending adjacent;synchronized(pending){adjacent=pending.remove(source);}if(adjacent!=null&&adjacent.until>=android.os.SystemClock.elapsedRealtime()){grant.alternatives.put(source,adjacent.alternatives);for(String alternative:adjacent.alternatives)grant.urls.put(alternative,true);}if(!grant.alternatives.containsKey(source))grant.alternatives.put(source,Collections.emptyList());return true;}}return false;}catch(Exception e){return false;}}
 /**
  * Builds the full URL through the owner's absolute method and grants it through accept;
  * reflection failures become DIRECT_VLC_CONTEXT_UNAVAILABLE.
  */
 public static String vlcSource(Object owner,String path)throws IOException{try{Method method=owner.getClass().getDeclaredMethod("absolute",String.class);method.setAccessible(true);String source=(String)method.invoke(owner,path);if(!accept(owner,Uri.parse(source)))throw new IOException("UNTRUSTED_PROVIDER_MEDIA");return source;}catch(IOException e){throw e;}catch(Exception e){throw new IOException("DIRECT_VLC_CONTEXT_UNAVAILABLE");}}

 /**
  * Succeeds only if the canonical URL is a key in urls or alternatives and the cookie still
  * matches; a changed or empty cookie discards the grant. get on these access-ordered maps also
  * marks the entry as recently used.
  */
 private static boolean allowed(Object owner,String source){try{String canonical=canonical(source);String key=cookie(owner);synchronized(grants){Grant grant=grants.get(owner);if(grant==null)return false;if(!grant.session.equals(key)||key.isEmpty()){grants.remove(owner);return false;}return grant.urls.get(canonical)!=null||grant.alternatives.get(canonical)!=null;}}catch(Exception e){return false;}}
 /**
  * Grants a redirect or playlist target under the existing grant without rechecking the cookie;
  * throws SESSION_EXPIRED if the grant is gone.
  */
 private static void child(Object owner,String source)throws IOException{String child=canonical(source);synchronized(grants){Grant grant=grants.get(owner);if(grant==null)throw new IOException("SESSION_EXPIRED");grant.urls.put(child,true);}}
 /**
  * The requested source comes first, then its recorded alternatives. The lookup uses the string as
  * given, so it finds them only when it equals the canonical key stored by accept.
  */
 private static List<String> candidates(Object owner,String source){List<String>result=new ArrayList<>();result.add(source);synchronized(grants){Grant grant=grants.get(owner);if(grant!=null&&grant.alternatives.containsKey(source))result.addAll(grant.alternatives.get(source));}return result;}

 /**
  * Clears any earlier handoff first, so a refused prepare never leaves a stale owner for open.
  */
 public static boolean prepare(Object owner,Uri uri){opening.remove();if(uri==null||!allowed(owner,uri.toString()))return false;opening.set(owner);return true;}
 /**
  * Returns the marker value only while a prepare handoff is pending on this thread, and an empty
  * string otherwise.
  */
 public static String playerCookie(Object owner){return opening.get()==null?"":"direct-media-no-panel-cookie";}
 /**
  * Consumes the handoff, so a second open without a new prepare throws DIRECT_CONTEXT_UNAVAILABLE.
  */
 public static URLConnection open(URL url)throws IOException{Object owner=opening.get();opening.remove();if(owner==null)throw new IOException("DIRECT_CONTEXT_UNAVAILABLE");return media(owner,url.toString(),null);}
 /**
  * Returns an unconnected wrapper; a non-null range becomes the Range header, and network work
  * waits until the first connect or read.
  */
 public static HttpURLConnection media(Object owner,String url,String range)throws IOException{if(!allowed(owner,url))throw new IOException("UNTRUSTED_PROVIDER_MEDIA");Connection connection=new Connection(owner,new URL(url));if(range!=null)connection.range=range;return connection;}
 /**
  * A URL that is already granted needs no metadata preparation; otherwise the owner's
  * originalHostPrepare runs, and failures are only logged.
  */
 public static void warm(Object owner,String url){if(allowed(owner,url))return;try{Method method=owner.getClass().getDeclaredMethod("originalHostPrepare",String.class);method.setAccessible(true);method.invoke(owner,url);}catch(Exception e){android.util.Log.w("PrinceHost","Metadata preparation unavailable");}}

 /**
  * elapsedRealtime is monotonic, so the 60-second window ignores wall-clock changes.
  */
 private static final class Pending{final List<String>alternatives;final long until;Pending(List<String>alternatives){this.alternatives=alternatives;until=android.os.SystemClock.elapsedRealtime()+60_000L;}}
 /**
  * Both maps are access-ordered and evict the least recently used entry: at most 128 alternative
  * lists and 2048 granted URLs per session.
  */
 private static final class Grant{final String session;final LinkedHashMap<String,List<String>>alternatives=new LinkedHashMap<String,List<String>>(32,0.75f,true){protected boolean removeEldestEntry(Map.Entry<String,List<String>>eldest){return size()>128;}};final LinkedHashMap<String,Boolean>urls=new LinkedHashMap<String,Boolean>(32,0.75f,true){protected boolean removeEldestEntry(Map.Entry<String,Boolean>eldest){return size()>2048;}};Grant(String session){this.session=session;}}

 /**
  * delegate is the final real connection, active is the connection currently in flight so that
  * disconnect can abort it from another thread, and manifest holds rewritten playlist bytes when
  * the response was HLS.
  */
 private static final class Connection extends HttpURLConnection{private final Object api;private String range;private volatile HttpURLConnection delegate,active;private volatile boolean cancelled;private byte[]manifest;Connection(Object api,URL url){super(url);this.api=api;}
  @Override public void setRequestProperty(String key,String value){
   // Headers cannot change once execute has chosen a delegate.
   if(delegate!=null)throw new IllegalStateException("Already connected");
   // Only Range is kept; all other request properties are discarded.
   if(key!=null&&key.equalsIgnoreCase("Range"))range=value;
  }
  @Override public String getRequestProperty(String key){return key!=null&&key.equalsIgnoreCase("Range")?range:null;}
  @Override public void connect()throws IOException{execute();}
  @Override public boolean usingProxy(){return false;}
  /**
   * The flag is checked before each hop and after each response code; disconnecting active
   * interrupts a blocking request.
   */
  @Override public void disconnect(){cancelled=true;HttpURLConnection inflight=active;if(inflight!=null)inflight.disconnect();}
  /**
   * Runs once; later calls return at once because delegate is set. Each candidate gets up to 6
   * hops, and each hop rechecks the session. Automatic redirects are off, so every Location passes
   * canonical and child. Timeouts default to 10 s connect and 20 s read when unset. Identity
   * encoding keeps playlist bytes and lengths raw.
   */
  private void execute()throws IOException{if(delegate!=null)return;if(!allowed(api,url.toString()))throw new IOException("UNTRUSTED_PROVIDER_MEDIA");List<String>sources=candidates(api,url.toString());IOException last=null;for(int sourceIndex=0;sourceIndex<sources.size();sourceIndex++){String current=sources.get(sourceIndex);try{for(int redirects=0;redirects<6;redirects++){if(cancelled||Thread.currentThread().isInterrupted())throw new IOException("DIRECT_CANCELLED");if(!allowed(api,url.toString()))throw new IOException("SESSION_EXPIRED");HttpURLConnection connection=connections.open(new URL(canonical(current)));active=connection;connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(getConnectTimeout()>0?getConnectTimeout():10_000);connection.setReadTimeout(getReadTimeout()>0?getReadTimeout():20_000);connection.setRequestProperty("User-Agent",UA);connection.setRequestProperty("Accept-Encoding","identity");if(range!=null)connection.setRequestProperty("Range",range);int code=connection.getResponseCode();if(cancelled){connection.disconnect();throw new IOException("DIRECT_CANCELLED");}
   // A relative Location resolves against the current hop and counts as the next hop; a missing
   // Location fails this candidate.
   if(code==301||code==302||code==303||code==307||code==308){String location=connection.getHeaderField("Location");connection.disconnect();if(location==null)throw new IOException("INVALID_PROVIDER_REDIRECT");current=resolve(new URL(current),location);child(api,current);continue;}
   if(code>=200&&code<300){String content=connection.getContentType();if((content!=null&&content.toLowerCase(Locale.ROOT).contains("mpegurl"))||connection.getURL().getPath().endsWith(".m3u8")){String original=new String(read(connection.getInputStream(),2_097_152),StandardCharsets.UTF_8);StringBuilder rewritten=new StringBuilder();Pattern pattern=Pattern.compile("URI=\\\"([^\\\"]+)\\\"");for(String line:original.split("\\r?\\n",-1)){String value=line.trim();if(value.startsWith("#")){Matcher matcher=pattern.matcher(line);StringBuffer buffer=new StringBuffer();while(matcher.find()){String child=resolve(connection.getURL(),matcher.group(1));child(api,child);matcher.appendReplacement(buffer,Matcher.quoteReplacement("URI=\""+child+"\""));}matcher.appendTail(buffer);line=buffer.toString();}else if(!value.isEmpty()){line=resolve(connection.getURL(),value);child(api,line);}rewritten.append(line).append('\n');}manifest=rewritten.toString().getBytes(StandardCharsets.UTF_8);}delegate=connection;connected=true;return;}
   // On 416 or the last candidate, the error response itself becomes the delegate, so the caller
   // sees the real status code.
   if(code==416||sourceIndex+1>=sources.size()){delegate=connection;return;}
   // Any other status on a non-final candidate is dropped in favour of the next one.
   connection.disconnect();break;}
  // An IOException moves on to the next candidate unless the request was cancelled, the thread was
  // interrupted or the session was lost; those cases are rethrown at once.
  last=new IOException("PROVIDER_MEDIA_UNAVAILABLE");}catch(IOException e){last=e;if(active!=null)active.disconnect();if(cancelled||Thread.currentThread().isInterrupted()||!allowed(api,url.toString()))throw last;}}
  throw last==null?new IOException("PROVIDER_MEDIA_UNAVAILABLE"):last;}
  /**
   * A target on another scheme or authority is returned as canonicalised. A same-origin target
   * inherits the base's mac and appname query values when it lacks them. When manifest is set, the
   * stream overrides serve its bytes and the header overrides report its length and HLS type while
   * hiding encoding headers. A failed execute gives a null header or an empty map.
   */
  private static String resolve(URL base,String location)throws IOException{String absolute=canonical(new URL(base,location).toString());URL target=new URL(absolute);if(!base.getProtocol().equals(target.getProtocol())||!base.getAuthority().equals(target.getAuthority()))return absolute;Uri source=Uri.parse(base.toString());Uri child=Uri.parse(absolute);Uri.Builder rebuilt=child.buildUpon();String[]required={"mac","appname"};for(String key:required){String value=source.getQueryParameter(key);if(value!=null&&child.getQueryParameter(key)==null)rebuilt.appendQueryParameter(key,value);}return rebuilt.build().toString();}@Override public InputStream getInputStream()throws IOException{execute();return manifest==null?delegate.getInputStream():new ByteArrayInputStream(manifest);}@Override public int getResponseCode()throws IOException{execute();return delegate.getResponseCode();}@Override public String getResponseMessage()throws IOException{execute();return delegate.getResponseMessage();}@Override public URL getURL(){return delegate==null?url:delegate.getURL();}@Override public String getHeaderField(String key){try{execute();}catch(IOException e){return null;}if(manifest!=null){if("Content-Length".equalsIgnoreCase(key))return String.valueOf(manifest.length);if("Content-Type".equalsIgnoreCase(key))return"application/vnd.apple.mpegurl";if("Content-Encoding".equalsIgnoreCase(key)||"Transfer-Encoding".equalsIgnoreCase(key))return null;}return delegate.getHeaderField(key);}@Override public Map<String,List<String>>getHeaderFields(){try{execute();}catch(IOException e){return Collections.emptyMap();}Map<String,List<String>>result=new LinkedHashMap<>();for(Map.Entry<String,List<String>>entry:delegate.getHeaderFields().entrySet()){String name=entry.getKey();if(manifest==null||name==null||!name.matches("(?i)content-length|content-type|content-encoding|transfer-encoding"))result.put(name,entry.getValue());}if(manifest!=null){result.put("Content-Length",Collections.singletonList(String.valueOf(manifest.length)));result.put("Content-Type",Collections.singletonList("application/vnd.apple.mpegurl"));}return result;}  }
 /**
  * A chunk that would pass the limit throws before it is written, so exactly limit bytes are
  * allowed; the input is always closed.
  */
 private static byte[]read(InputStream input,int limit)throws IOException{try(InputStream source=input;ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[]buffer=new byte[8192];int count;while((count=source.read(buffer))!=-1){if(output.size()+count>limit)throw new IOException("PROVIDER_MANIFEST_TOO_LARGE");output.write(buffer,0,count);}return output.toByteArray();}}

 /**
  * Opens one raw connection per hop for Connection.execute.
  */
 interface Connections{HttpURLConnection open(URL url)throws IOException;}
}
