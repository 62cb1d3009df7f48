/*
 * Rebuilds the catalogue for both the full and kids profiles and reports progress with toasts.
 * invalidate clears the catalogue, records the refresh time through PrinceCatalogueAutoRefresh,
 * drops the tracking State and calls preload with fresh set. preload starts the profile preloads
 * and, once per scope and language, requests categories for all three kinds in both profiles while
 * recording the item keys it expects. For fresh loads, poll checks every 1.5 seconds on the main
 * thread until warming and category work end or five minutes pass, then shows a completion,
 * partial or still-running message.
 */
package com.selrivel.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

final class PrinceCatalogueRefresh {
    /**
     * Tracking state per api object; weak keys release an entry along with its api, and the map is
     * locked whenever it is read or replaced.
     */
    private static final Map<Object, State> states = new WeakHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final String[] KINDS = {"live", "movie", "series"};
    private static final String[] PROFILES = {"full", "kids"};

    private static final class State {
        final String scope;
        final String language;
        /**
         * Keys of the item lists that must all appear in the api's completed set before the
         * refresh counts as finished.
         */
        final HashSet<String> expected = new HashSet<>();
        /**
         * Starts at 6, one category request for each of two profiles times three kinds; each
         * completed request decrements it, and poll treats any value above zero as work still
         * running.
         */
        int categoriesPending = PROFILES.length * KINDS.length;
        /**
         * started lets the category pass run once per State; failed records a failed request or a
         * preparation error; notifying is set for fresh loads.
         */
        boolean notifying, started, failed;
        /**
         * Elapsed-realtime limit after which poll stops waiting; set only for fresh loads.
         */
        long deadline;

        State(String scope, String language) {
            this.scope = scope;
            this.language = language;
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Looks up a declared method with exactly these parameter types, so an overload with other
     * types is not matched.
     */
    private static Object call(Object owner, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner, args);
    }

    private static String scope(Object api) throws Exception {
        return (String) call(api, "scope", new Class<?>[0]);
    }

    public static void invalidate(Object api) {
        try {
            call(api, "originalCatalogueInvalidate", new Class<?>[0]);
            PrinceCatalogueAutoRefresh.markRefresh(api);
            // Removing the state before preload forces a new State, so the category pass runs
            // again even when scope and language are unchanged; a failure in any step is logged
            // and ends the remaining ones.
            synchronized (states) { states.remove(api); }
            preload(api, "full", true);
        } catch (Exception error) {
            Log.w("PrinceCatalogue", "Refresh unavailable");
        }
    }

    public static void preload(Object api, String profile, boolean fresh) {
        // Profiles other than full and kids are ignored, and an empty scope also ends the call
        // before any preload.
        if (!Arrays.asList(PROFILES).contains(profile)) return;
        try {
            String scope = scope(api);
            if (scope.isEmpty()) return;
            String language = (String) field(api, "language");

            // The requested profile is preloaded on every call, before the started check, so
            // repeat calls still reach the underlying preload.
            call(api, "originalCataloguePreload",
                    new Class<?>[]{String.class, boolean.class}, profile, fresh);

            State state;
            synchronized (states) {
                state = states.get(api);
                // A State whose scope or language differs from the current ones is replaced, which
                // resets its counters and allows a new pass.
                if (state == null || !state.scope.equals(scope)
                        || !state.language.equals(language)) {
                    state = new State(scope, language);
                    states.put(api, state);
                }
                // Only the first call for a given State continues; the check and the flag share
                // the lock, so two callers cannot both start the pass.
                if (state.started) return;
                state.started = true;
            }

            // Visits the requested profile, then the other one, kids for full and full for kids;
            // the other profile's preload is called here because it was not called above.
            for (String candidate : new String[]{profile, profile.equals("full") ? "kids" : "full"}) {
                if (!candidate.equals(profile)) {
                    call(api, "originalCataloguePreload",
                            new Class<?>[]{String.class, boolean.class}, candidate, fresh);
                }
                for (String kind : KINDS) {
                    // For kind movie, profile kids and language fr the query is
                    // &kind=movie&profile=kids&lang=fr, and the expected key is the scope followed
                    // by what family returns for ?action=items plus that query.
                    String query = "&kind=" + kind
                            + "&profile=" + candidate
                            + "&lang=" + Uri.encode(language);
                    // family is invoked with a null receiver, so it has to be a static method on
                    // the api class.
                    Method family = api.getClass().getDeclaredMethod("family", String.class);
                    family.setAccessible(true);
                    state.expected.add(scope + (String) family.invoke(null, "?action=items" + query));
                    categories(api, state, "?action=categories" + query, fresh);
                }
            }
            if (fresh) {
                state.notifying = true;
                // Fresh loads get 300,000 ms, five minutes, of polling before the still-running
                // message.
                state.deadline = SystemClock.elapsedRealtime() + 300_000L;
                notify(api, "Actualisation des chaînes, films, séries et Kids en arrière-plan.");
                poll(api, state);
            }
        } catch (Exception error) {
            // Any failure marks the current State failed, so a later poll reports a partial
            // refresh instead of success.
            synchronized (states) {
                State state = states.get(api);
                if (state != null) state.failed = true;
            }
            Log.w("PrinceCatalogue", "Catalogue preparation unavailable");
        }
    }

    private static void categories(Object api, State state, String query, boolean fresh) throws Exception {
        Object receiver = field(api, "api");
        // Non-fresh requests go through prepare and count as done as soon as it returns, with no
        // callback.
        if (!fresh) {
            call(receiver, "prepare", new Class<?>[]{String.class}, query);
            synchronized (state) { state.categoriesPending--; }
            return;
        }

        Method candidate = null;
        // Picks the first declared getFresh that takes a String and an interface type; that
        // interface is implemented below by a proxy.
        for (Method method : receiver.getClass().getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (!method.getName().equals("getFresh")
                    || parameters.length != 2
                    || parameters[0] != String.class
                    || !parameters[1].isInterface()) continue;
            candidate = method;
            break;
        }
        if (candidate == null) throw new NoSuchMethodException("getFresh");
        Method fetch = candidate;
        Object callback = Proxy.newProxyInstance(
                fetch.getParameterTypes()[1].getClassLoader(),
                new Class<?>[]{fetch.getParameterTypes()[1]},
                (proxy, method, lambdaArgs) -> {
                    // Calls named success or failure each count one finished request, and failure
                    // also marks the State failed.
                    if (method.getName().equals("success")
                            || method.getName().equals("failure")) {
                        synchronized (state) {
                            state.categoriesPending--;
                            if (method.getName().equals("failure")) state.failed = true;
                        }
                    }
                    // The remaining branches give the proxy identity-based equals, hashCode and
                    // toString, and answer true for any boolean method.
                    if (method.getName().equals("equals")) return proxy == lambdaArgs[0];
                    if (method.getReturnType() == boolean.class) return true;
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("toString")) return "Catalogue refresh callback";
                    return null;
                });
        fetch.setAccessible(true);
        fetch.invoke(receiver, query, callback);
    }

    private static void poll(Object api, State state) {
        // Runs 1.5 seconds later on the main thread and schedules itself again while work remains,
        // so five minutes allow about 200 checks.
        main.postDelayed(() -> {
            try {
                synchronized (states) {
                    // Stops silently when a newer invalidate or preload replaced the State, when
                    // the scope changed, or when the api's worker executor is shut down.
                    if (states.get(api) != state) return;
                }
                if (!state.scope.equals(scope(api))) return;
                ExecutorService worker = (ExecutorService) field(api, "worker");
                if (worker.isShutdown()) return;

                Set<?> warming = (Set<?>) field(api, "warming");
                Set<?> completed = (Set<?>) field(api, "completed");
                boolean warm = false;
                synchronized (warming) {
                    for (Object key : warming) {
                        // A warming key starting with this scope means item loading for it is
                        // still running.
                        if (key.toString().startsWith(state.scope)) { warm = true; break; }
                    }
                }
                boolean rows;
                synchronized (completed) { rows = completed.containsAll(state.expected); }
                boolean finished;
                synchronized (state) {
                    warm |= state.categoriesPending > 0;
                    // Finished needs every expected item key in completed, no failure and no
                    // outstanding category request.
                    finished = rows && !state.failed && state.categoriesPending == 0;
                }
                // Once nothing is running, the final message is full success if finished,
                // otherwise the partial message saying stored lists are kept.
                if (!warm) {
                    notify(api, finished
                            ? "Actualisation terminée : chaînes, films, séries et Kids."
                            : "Actualisation partielle. Les listes déjà enregistrées sont conservées. Certains profils peuvent nécessiter un déverrouillage.");
                    return;
                }
                // While still warming, poll again until the deadline, then show the message that
                // preparation continues in the background and stop polling.
                if (SystemClock.elapsedRealtime() < state.deadline) poll(api, state);
                else notify(api, "La préparation continue en arrière-plan. Les listes enregistrées restent disponibles.");
            } catch (Exception error) {
                Log.w("PrinceCatalogue", "Refresh status unavailable");
            }
        }, 1500L);
    }

    private static void notify(Object api, String message) {
        try {
            Object vault = field(api, "vault");
            Context context = (Context) field(vault, "context");
            // The toast is posted to the main handler so notify works from any thread; the context
            // comes from the api's vault.
            main.post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        } catch (Exception error) {
            Log.w("PrinceCatalogue", "Refresh notification unavailable");
        }
    }
}
