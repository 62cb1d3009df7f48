/*
 * Builds the app's settings screen as a view tree: a fixed heading and back button, then a
 * scrollable column of rows that each read or change a preference, open a dialog, or hand off to
 * another screen. Most rows that change a stored preference write to NativePreferences and then
 * call app.homeSettings(), so the screen is rebuilt from scratch and every label reflects the new
 * value. Every user-visible string goes through localize, which picks the Arabic, French or
 * English variant by the current language index. Storage measurement and clearing run through
 * ImageLoader callbacks that first check this screen is still the one shown.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds no state beyond its views; every preference is read when the screen is built and again
 * inside click handlers.
 */
final class NativeSettingsScreen {
    private final MainActivity app;
    /**
     * Outer column that the caller shows; it holds the heading, the back button and the scroll
     * view.
     */
    final LinearLayout root;
    /**
     * Inner column inside the ScrollView; add() and the refresh button put every setting row here.
     */
    private final LinearLayout list;
    /**
     * Builds every row eagerly in a fixed order; rows added to list after it is placed in the
     * ScrollView still appear, because the ScrollView holds the same list object.
     */
    NativeSettingsScreen(MainActivity app) {
        this.app=app;
        root=TvUi.column(app); TvUi.style(app,root,app.strings);
        root.addView(TvUi.heading(app,localize("الإعدادات","Réglages","Settings")));
        root.addView(TvUi.button(app,app.strings.text("back"),app::openHome));
        list=TvUi.column(app);
        // The YouTube chooser's callback shows a freshly built settings screen rather than this
        // instance, so the button label picks up the new choice.
        if(!NativeProfiles.kids(app)&&NativeYouTube.visible(app)){NativeYouTube.sync(app);add(TvUi.button(app,"YouTube · "+NativeYouTube.label(app),()->NativeYouTube.choose(app,app.strings,()->app.show(new NativeSettingsScreen(app).root))));}
        // Kids profiles skip the whole card-size section, including its explanatory text.
        if(!NativeProfiles.kids(app)){add(TvUi.heading(app,localize("حجم بطاقات آخر المشاهدات","Taille des cartes d’historique","Recent-history card sizes")));add(NativeHomeHistorySizes.control(app,"live"));add(NativeHomeHistorySizes.control(app,"youtube"));add(TvUi.text(app,localize("Standard يعيد الإطار الافتراضي. اختيارك شخصي لهذا الاشتراك؛ «اتباع اللوحة» يعيد إعداد المالك. لا تتغير الأفلام أو المشغّلات.","Standard rétablit le cadre initial. Votre choix est personnel ; « Suivre le panneau » reprend le réglage administrateur. Films et lecteurs inchangés.","Standard restores the original frame. Your choice is account-local; Follow panel restores the owner setting. Movies and players are unchanged."),15));}
        // Starts empty; savedPoll fills it on first attach.
        TextView savedStatus=TvUi.text(app,"",15);add(savedStatus);
        // Refreshes the snapshot progress once a second while the view is attached.
        Runnable savedPoll=new Runnable(){@Override public void run(){savedStatus.setText(localize("حفظ أقسام المحتوى (المكتمل / الإجمالي): ","Enregistrement des sections (terminées / total) : ","Content snapshots (completed / total): ")+app.api.catalogue.progress()+(app.api.catalogue.storageIncomplete()?"\n"+localize("الحفظ غير مكتمل: تحقق من المساحة المتوفرة؛ لم يتم إعلان اكتمال البيانات.","Enregistrement incomplet : vérifiez l’espace disponible.","Storage incomplete: check available space. Completion has not been confirmed."):"")+"\n"+localize("تُستعمل البيانات المحفوظة عند الرجوع. Actualiser لتحديث المحتوى؛ التحميل الأول قد يتوقف مؤقتًا أثناء المشاهدة لحماية البث.","Les données enregistrées sont réutilisées. Actualiser renouvelle le contenu ; la préparation initiale peut attendre pendant la lecture.","Saved data is reused. Actualiser refreshes content; initial preparation may pause during playback to protect the stream."));savedStatus.postDelayed(this,1000);}};
        // Polling runs only while the view is in a window: attach posts the first run, detach
        // removes pending runs, so a hidden screen stops rescheduling itself.
        savedStatus.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){@Override public void onViewAttachedToWindow(View v){savedStatus.post(savedPoll);}@Override public void onViewDetachedFromWindow(View v){savedStatus.removeCallbacks(savedPoll);}});
        add(TvUi.button(app,localize("تشخيص سرعة الفتح والتقطيع","Diagnostic vitesse et interruptions","Startup and buffering diagnostics"),()->{
            // An empty session snapshot is replaced by a hint, so the dialog never shows a blank
            // body.
            String snapshot=RuntimePerformance.snapshot();if(snapshot.isEmpty())snapshot=localize("افتح باقة ثم شغّل قناة لظهور القياسات.","Ouvrez un bouquet puis une chaîne pour obtenir les mesures.","Open a package and play a channel to collect measurements.");
            String message=localize("قياسات هذه الجلسة فقط. زمن البيانات لا يشمل رسم القائمة. VLC يقيس جاهزية مخرج الصورة، وليس إطارًا مفكوك الترميز. لا تُرسل هذه البيانات للخادم.","Cette session uniquement. Les données n’incluent pas le rendu de la liste. VLC mesure la sortie vidéo, pas une image décodée. Aucun envoi au serveur.","This session only. Data timing excludes list rendering. VLC measures video output, not a decoded frame. Nothing is sent to the server.")+"\n\n"+snapshot;
            // The neutral button clears the recorded measurements; the positive button only closes
            // the dialog.
            AlertDialog cancel=new AlertDialog.Builder(app).setTitle(localize("الأداء","Performances","Performance")).setMessage(message).setPositiveButton(app.strings.text("back"),null).setNeutralButton(localize("مسح القياسات","Effacer","Clear"),(defaultButton,either)->RuntimePerformance.clear()).create();cancel.show();TvUi.dialog(cancel);
        }));
        // Height 0 with weight 1 makes the scroll view take whatever vertical space the heading
        // and back button leave; -1 is MATCH_PARENT width.
        ScrollView scroll=new ScrollView(app);scroll.addView(list);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        add(TvUi.text(app,SubscriptionExpiry.label(app),17));
        add(new NativeAccountControls(app).root);
        JSONObject sharing=NativeProfiles.config(app).optJSONObject("screenSharing");
        // Both sharing buttons re-read the screenSharing config at click time, so a config that
        // became disabled after the screen was built makes the click do nothing.
        if(sharing!=null&&sharing.optBoolean("enabled",false)){add(TvUi.text(app,localize("مشاركة الشاشة · نفس الشبكة المحلية","Partage d’écran · même réseau local","Screen sharing · same local network"),18));add(TvUi.button(app,localize("التلفاز: استقبال شاشة الهاتف","TV : recevoir l’écran du téléphone","TV: receive phone screen"),()->{JSONObject enabledSharing=NativeProfiles.config(app).optJSONObject("screenSharing");if(enabledSharing!=null&&enabledSharing.optBoolean("enabled",false))app.show(new NativeShareReceiver(app).root);}));add(TvUi.button(app,localize("الهاتف: مسح QR ومشاركة الشاشة","Téléphone : scanner le QR et partager","Phone: scan QR and share screen"),()->{JSONObject enabledSharing=NativeProfiles.config(app).optJSONObject("screenSharing");if(enabledSharing!=null&&enabledSharing.optBoolean("enabled",false))app.startActivity(new Intent(app,NativeQrScannerActivity.class).putExtra("language",app.strings.index()));}));}
        // Shown whatever the sharing config says, so a running share service can still be stopped.
        add(TvUi.button(app,localize("إيقاف مشاركة شاشة الهاتف","Arrêter le partage du téléphone","Stop phone screen sharing"),()->app.stopService(new Intent(app,NativeShareService.class))));
        add(new CountryConnectionControls(app).button);
        add(TvUi.button(app,localize("إخفاء وإظهار باقات Live","Masquer / afficher les bouquets Live","Hide / show Live packages"),()->{LivePackageVisibilityScreen screen=new LivePackageVisibilityScreen(app);app.show(screen.root);screen.load();}));
        add(TvUi.button(app,NativePlayers.label(app,"live"),()->NativePlayers.choose(app,"live",app::homeSettings)));
        choice("player_movie",localize("مشغّل الأفلام","Player MOVIE","MOVIE player"),new String[]{"Native","MX","VLC"},"Native");
        choice("player_serie",localize("مشغّل المسلسلات","Player SERIE","SERIES player"),new String[]{"Native","MX","VLC","Just"},"Native");
        add(TvUi.text(app,localize("VLC مدمج داخل التطبيق للقنوات والأفلام والمسلسلات؛ لا يحتاج تثبيت تطبيق آخر.","VLC est intégré pour les chaînes, films et séries. Aucune autre installation nécessaire.","VLC is embedded for channels, movies and series. No other app installation is needed."),15));
        // Reads the whole notice asset in 4096-byte chunks and decodes it as UTF-8; any exception,
        // including a missing asset, ends in a short toast using the NETWORK string.
        add(TvUi.button(app,localize("ترخيص ومصدر VLC","Licence et source VLC","VLC license and source"),()->{try(InputStream input=app.getAssets().open("libvlc-notice.txt")){ByteArrayOutputStream bytes=new ByteArrayOutputStream();byte[] buffer=new byte[4096];int read;while((read=input.read(buffer))!=-1)bytes.write(buffer,0,read);new AlertDialog.Builder(app).setTitle("LibVLC 3.7.7 · VideoLAN").setMessage(bytes.toString("UTF-8")).setPositiveButton(app.strings.text("yes"),null).show();}catch(Exception error){Toast.makeText(app,app.strings.text("NETWORK"),Toast.LENGTH_SHORT).show();}}));
        // Selecting a language stores the new index and rebuilds the screen, so every localize
        // call reruns with the new language.
        add(TvUi.button(app,app.strings.text("language")+" · "+app.strings.languages()[app.strings.index()],()->new AlertDialog.Builder(app).setTitle(app.strings.text("language")).setSingleChoiceItems(app.strings.languages(),app.strings.index(),(dialog,index)->{app.strings.set(index);dialog.dismiss();app.homeSettings();}).setNegativeButton(app.strings.text("cancel"),null).show()));
        add(TvUi.button(app,localize("مساحة البيانات والصور","Stockage des données et images","Data and artwork storage"),()->storage(false)));
        // modeNames and modeLabels are parallel: the label at an index is shown, the name at the
        // same index is what gets stored.
        String[] modeNames={"fast","balanced","stable"},modeLabels={localize("سريع","Rapide","Fast"),localize("متوازن","Équilibré","Balanced"),localize("ثابت","Stable","Stable")};
        // Maps the current tuning mode to its position, e.g. "balanced" gives 1, which selects the
        // label and the dialog's checked item.
        int modeIndex=Arrays.asList(modeNames).indexOf(NativePreferences.tuning(app).mode);
        // The chosen name is stored under playback_tuning; the dialog title states it takes effect
        // on the next playback.
        add(TvUi.button(app,localize("وضع المشاهدة","Mode de lecture","Playback mode")+" · "+modeLabels[modeIndex],()->{AlertDialog cancel=new AlertDialog.Builder(app).setTitle(localize("وضع المشاهدة — يُطبّق عند التشغيل التالي","Mode — prochaine lecture","Mode — next playback")).setSingleChoiceItems(modeLabels,modeIndex,(dialog,index)->{NativePreferences.store(app).edit().putString("playback_tuning",modeNames[index]).apply();dialog.dismiss();app.homeSettings();}).setNegativeButton(app.strings.text("cancel"),null).create();cancel.show();TvUi.dialog(cancel);}));
        add(TvUi.heading(app,localize("الخلفيات الشخصية","Fonds personnels","Personal backgrounds")));
        // The label and the toggle both call CustomerBackgroundPreferences.enabled(app), so the
        // click always stores the opposite of what the label shows.
        add(TvUi.button(app,localize("خلفيات TMDB المتحركة","Fonds TMDB animés","Animated TMDB backgrounds")+" · "+localize(CustomerBackgroundPreferences.enabled(app)?"مفعّلة":"متوقفة",CustomerBackgroundPreferences.enabled(app)?"Activés":"Désactivés",CustomerBackgroundPreferences.enabled(app)?"On":"Off"),()->app.setCustomerBackgrounds(!CustomerBackgroundPreferences.enabled(app))));
        add(TvUi.text(app,localize("صور TMDB المتوفرة في مكتبة اشتراكك تتحرك بهدوء، دون فيديو أو مفتاح إضافي. داخل Kids تُستخدم مكتبة الأطفال فقط. اختيارك محفوظ لهذا الاشتراك على جهازك؛ الإيقاف يعيد خلفية اللوحة.","Les images TMDB de votre bibliothèque s’animent doucement, sans vidéo ni clé supplémentaire. Dans Kids, seule la bibliothèque enfants est utilisée. Choix enregistré pour cet abonnement ; désactiver restaure le fond du panneau.","TMDB artwork from your subscription moves gently, without video or an additional key. Kids uses only the children’s library. Saved for this subscription on this device; switching off restores the panel background."),15));
        // The empty key at index 0 stands for following the panel colour; the loop leaves checked
        // at 0 unless a saved key matches, e.g. saved "navy" gives checked 2. After storing,
        // TvUi.apply reapplies the brand before the rebuild.
        add(TvUi.button(app,localize("لون الخلفية","Couleur du fond","Background color"),()->{String[] backgrounds={"","black","navy","red","green","gold"},names={localize("اتباع لون الإدارة","Suivre le panneau","Follow panel color"),localize("الأسود","Noir","Black"),localize("الأزرق البحري","Bleu marine","Navy blue"),localize("الأحمر","Rouge","Red"),localize("الأخضر","Vert","Green"),localize("الأصفر الذهبي","Jaune doré","Golden yellow")};int checked=0,i=0;String saved=NativePreferences.store(app).getString("app_background","");for(;i<backgrounds.length;i++)if(backgrounds[i].equals(saved))checked=i;new AlertDialog.Builder(app).setTitle(localize("لون الخلفية","Couleur du fond","Background color")).setSingleChoiceItems(names,checked,(dialog,which)->{NativePreferences.store(app).edit().putString("app_background",backgrounds[which]).apply();TvUi.apply(app,app.brand);dialog.dismiss();app.homeSettings();}).setNegativeButton(app.strings.text("cancel"),null).show();}));
        add(TvUi.heading(app,localize("معلومات الجهاز","Informations de l’appareil","Device information")));add(TvUi.text(app,DeviceIdentity.description(app),15));
        add(TvUi.heading(app,NativeUpdateRequest.label(app,localize("تحديث التطبيق","Mise à jour","App updates"))));
        add(TvUi.button(app,localize("التحقق من تحديث APK","Vérifier la mise à jour APK","Check for APK updates"),()->NativeUpdater.check(app,true)));
        add(TvUi.button(app,localize("تحديث المحتوى المعتمد","Actualiser le contenu approuvé","Refresh approved content"),()->app.refreshBrand(true)));
        add(TvUi.text(app,localize("لا يصل تحديث غير معتمد من اللوحة. تثبيت APK يحتاج موافقتك.","Seules les versions approuvées sont proposées. L’installation nécessite votre accord.","Only approved updates are offered. APK installation requires your confirmation."),15));
        add(TvUi.heading(app,localize("ترتيب باقات الاشتراك","Ordre des bouquets","Subscription package order")));
        add(TvUi.button(app,PackagePresetSelector.label(app),()->PackagePresetSelector.open(app,app::homeSettings)));add(TvUi.text(app,localize("يشمل Live والأفلام والمسلسلات فقط. اختيارك محفوظ لهذا الاشتراك وهذا الملف على جهازك؛ القنوات داخل الباقات لا تتغير.","Live, films et séries uniquement. Choix enregistré pour cet abonnement et ce profil sur cet appareil ; chaînes inchangées.","Live, movies and series only. Saved for this subscription/profile on this device; channels inside packages stay unchanged."),15));
        add(TvUi.heading(app,localize("لون التطبيق","Couleur de l’application","App color")));
        // The saved accent falls back to the brand's accent, then to "red", so the checkmark marks
        // the effective colour even when nothing is stored. The last button removes app_accent, so
        // the fallback takes over again.
        String[] accentKeys={"gold","blue","red","green"},accentNames={localize("الأصفر الذهبي","Jaune doré","Golden yellow"),localize("الأزرق","Bleu","Blue"),localize("الأحمر","Rouge","Red"),localize("الأخضر","Vert","Green")};String savedAccent=NativePreferences.store(app).getString("app_accent",app.brand.optString("accent","red"));for(int i=0;i<4;i++){String key=accentKeys[i];add(TvUi.button(app,(key.equals(savedAccent)?"✓ ":"")+accentNames[i],()->{NativePreferences.store(app).edit().putString("app_accent",key).apply();TvUi.apply(app,app.brand);app.homeSettings();}));}add(TvUi.button(app,localize("اتباع لون لوحة التحكم","Utiliser la couleur administrateur","Use admin color"),()->{NativePreferences.store(app).edit().remove("app_accent").apply();TvUi.apply(app,app.brand);app.homeSettings();}));
        // Same stored-key pattern as the player choices: the chosen option string is saved under
        // default_quality.
        choice("default_quality",localize("الجودة الافتراضية","Qualité par défaut","Default quality"),new String[]{"Auto","1080p","720p","480p"},"Auto");
        // Added directly to list instead of through add(), so it gets its own 70dp height and
        // wider margins along with the accent colours.
        Button refresh=TvUi.button(app,localize("تحديث الأفلام والمسلسلات","REFRESH MOVIES & SERIES","REFRESH MOVIES & SERIES"),app::refreshHome);refresh.setBackgroundColor(TvUi.ACCENT);refresh.setTextColor(TvUi.accentText());LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,TvUi.dp(app,70));params.setMargins(TvUi.dp(app,16),TvUi.dp(app,20),TvUi.dp(app,16),TvUi.dp(app,20));list.addView(refresh,params);
        // Focus goes to whichever row was added first, which changes with the kids and YouTube
        // conditions above.
        add(TvUi.button(app,app.strings.text("logout"),app::logout));list.getChildAt(0).requestFocus();
        // Both calls run after every row exists, so they receive the finished list and screen.
        MediaSettingsActions.attach(app,list);
        PrincePlayerTheme.settings(this);
    }
    /**
     * The argument order fixes the mapping: index 0 is Arabic, 1 French, 2 English.
     */
    private String localize(String ar,String fr,String en){return new String[]{ar,fr,en}[app.strings.index()];}
    /**
     * With false the images component only measures; the confirm dialog inside done calls it again
     * with true, and that result reopens the same dialog with the updated sizes.
     */
    private void storage(boolean confirmed){
        app.images.storage(confirmed,new ImageLoader.StorageCallback(){
            @Override public void done(long cacheBytes,long storedBytes,long freeBytes){
                // The callback can arrive after the user has left; if root is no longer the shown
                // view, nothing is displayed.
                if(!app.isCurrent(root))return;
                // Byte counts are divided by 1048576, e.g. 5242880 becomes 5.0 MB; Locale.ROOT
                // keeps a dot as the decimal separator whatever the device locale.
                String message=String.format(Locale.ROOT,"%s %.1f MB\n%s %.1f MB\n%s %.1f MB",localize("الصور","Images","Artwork"),cacheBytes/1048576d,localize("البيانات المحفوظة والذاكرة القديمة","Données et ancien cache","Saved data and legacy cache"),storedBytes/1048576d,localize("المساحة المتوفرة","Espace disponible","Free space"),freeBytes/1048576d)+"\n\n"+localize("مسح الصور لا يحذف القوائم ولا الاشتراك. الذاكرة القديمة المشتركة تبقى لحماية القوائم؛ تُحمّل الصور مجددًا عند عرضها.","Les listes et l’abonnement sont conservés. L’ancien cache partagé reste protégé ; les images seront rechargées.","Lists and subscription stay saved. Legacy shared cache stays protected; artwork will be downloaded again.");
                // Clearing needs a second confirmation dialog; only its yes button calls
                // storage(true).
                AlertDialog dialog=new AlertDialog.Builder(app).setTitle(localize("التخزين","Stockage","Storage")).setMessage(message).setPositiveButton(app.strings.text("back"),null).setNeutralButton(localize("مسح الصور فقط","Effacer les images","Clear artwork"),(items,index)->{AlertDialog cancel=new AlertDialog.Builder(app).setMessage(localize("حذف الصور المؤقتة فقط؟ تبقى القوائم وبيانات الاشتراك محفوظة.","Effacer uniquement les images ? Les listes et l’abonnement restent enregistrés.","Clear artwork only? Lists and subscription data remain saved.")).setPositiveButton(app.strings.text("yes"),(confirmItems,confirmIndex)->storage(true)).setNegativeButton(app.strings.text("cancel"),null).create();cancel.show();TvUi.dialog(cancel);}).create();
                dialog.show();TvUi.dialog(dialog);
            }
            // The failure toast is also suppressed once this screen is no longer current.
            @Override public void failure(){if(app.isCurrent(root)){Toast.makeText(app,localize("تعذّر قياس أو مسح الصور. لم تُمس القوائم.","Opération indisponible. Les listes sont conservées.","Artwork operation failed. Lists are unchanged."),Toast.LENGTH_LONG).show();}}
        });
    }
    /**
     * Gives every row full width, its natural height and 5dp of space above and below.
     */
    private void add(View view){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.setMargins(0,TvUi.dp(app,5),0,TvUi.dp(app,5));list.addView(view,params);}
    /**
     * The label shows the value stored when the screen was built, while the click reads it again.
     * A stored value not among options gives indexOf -1, which Math.max turns into the first
     * option, e.g. "Just" for player_movie preselects "Native". Picking an option stores its
     * string and rebuilds the screen.
     */
    private void choice(String key,String title,String[] options,String fallback){String current=NativePreferences.store(app).getString(key,fallback);add(TvUi.button(app,title+" · "+current,()->{int checked=Arrays.asList(options).indexOf(NativePreferences.store(app).getString(key,fallback));new AlertDialog.Builder(app).setTitle(title).setSingleChoiceItems(options,Math.max(0,checked),(dialog,index)->{NativePreferences.store(app).edit().putString(key,options[index]).apply();dialog.dismiss();app.homeSettings();}).setNegativeButton(app.strings.text("cancel"),null).show();}));}
}
