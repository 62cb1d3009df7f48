/*
 * Builds the kids video suggestions screen: a disclaimer, a status line, a horizontal row of topic
 * buttons, a scrollable result list and navigation buttons. Once built, it requests the
 * kids-youtube config. When the config is enabled it adds up to 16 topic buttons and, if search is
 * available, searches the first topic. A search fetches videos by topic index and lists the valid
 * ones as buttons; each button launches a separate player activity and passes the whole result
 * array as the queue. The generation counter and current() together drop any response that arrives
 * after the kids profile is left, the screen is replaced or a newer search starts.
 */
package com.selrivel.app;

import android.content.Intent;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class KidsYouTubeSuggestionsScreen {
    final LinearLayout root;
    private final MainActivity app;
    private final TextView status;
    private final LinearLayout topics, results;
    /**
     * Each search increments this, and a response is used only if its captured ticket still equals
     * it.
     */
    private long generation;

    KidsYouTubeSuggestionsScreen(MainActivity activity) {
        app=activity; root=TvUi.column(app); TvUi.style(app,root,app.strings); root.addView(TvUi.heading(app,"YouTube Kids"));
        root.addView(TvUi.text(app,tr("بحث بفلترة مشددة داخل Prince، وليس خدمة Google Kids الرسمية. يجب إشراف الأهل.","Recherche filtrée dans Prince, pas le service officiel Google Kids. Supervision parentale requise.","Strictly filtered search inside Prince, not official Google Kids. Parental supervision required."),14)); status=TvUi.text(app,app.strings.text("loading"),16); root.addView(status);
        topics=new LinearLayout(app); topics.setOrientation(LinearLayout.HORIZONTAL); HorizontalScrollView topicRow=new HorizontalScrollView(app); topicRow.addView(topics); root.addView(topicRow);
        // Width -1 with zero height and weight 1 lets the results scroll fill the space left
        // between the topic row and the bottom buttons.
        ScrollView scroll=new ScrollView(app); results=TvUi.column(app); scroll.addView(results); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        root.addView(TvUi.button(app,tr("مكتبة اشتراك الأطفال","Bibliothèque de votre abonnement enfants","Subscription Kids library"),()->app.show(new KidsSubscriptionScreen(app).root))); root.addView(TvUi.button(app,app.strings.text("back"),app::openHome));
        // A reply that is not an object is treated as an empty config, so enabled reads false and
        // the disabled message is shown.
        app.api.getLatest("kids-youtube","?action=kidsYouTube&view=config",new TvApi.Callback(){@Override public void success(Object value){if(!current())return;JSONObject config=value instanceof JSONObject?(JSONObject)value:new JSONObject(); if(!config.optBoolean("enabled",false)){status.setText(tr("مقترحات الأطفال معطلة من اللوحة.","Suggestions désactivées par le panneau.","Kids suggestions disabled by the panel."));return;}
            JSONArray source=config.optJSONArray("topics"); if(source==null||source.length()==0){status.setText(tr("لا توجد أسماء بحث.","Aucun sujet de recherche.","No search topics configured."));return;}
            // Buttons send the topic index, not its label, so the server resolves the name; topics
            // past the sixteenth get no button.
            for(int i=0;i<source.length()&&i<16;i++){final int topicIndex=i;Button b=TvUi.button(app,source.optString(i),()->search(topicIndex));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(TvUi.dp(app,210),TvUi.dp(app,60));p.setMargins(4,4,4,4);topics.addView(b,p);} if(config.optBoolean("searchAvailable",false))search(0); else failed();}
            @Override public void failure(String message){if(current())failed();}});
    }
    /**
     * Both checks are needed, so that leaving the kids profile or navigating away stops late
     * callbacks from touching this screen.
     */
    private boolean current(){return NativeProfiles.kids(app)&&app.isCurrent(root);} private void failed(){status.setText(tr("تعذر جلب المقترحات. راجع مفتاح YouTube والحصة والاتصال في اللوحة.","Suggestions indisponibles. Vérifiez la clé YouTube, le quota et la connexion du panneau.","Suggestions unavailable. Check the panel YouTube key, quota and connection."));}
    // Each search takes a new ticket so responses from older topics are ignored.
    private void search(int topic){if(!current())return;long ticket=++generation;results.removeAllViews();status.setText(app.strings.text("loading"));app.api.getLatest("kids-youtube","?action=kidsYouTube&topic="+topic,new TvApi.Callback(){@Override public void success(Object value){if(!current()||ticket!=generation)return;JSONArray videos=value instanceof JSONObject?((JSONObject)value).optJSONArray("videos"):null;if(videos==null||videos.length()==0){status.setText(tr("لا توجد نتائج لهذا الاسم.","Aucun résultat pour ce sujet.","No results for this topic."));return;}status.setText(((JSONObject)value).optString("topic","YouTube Kids"));Button first=null;for(int i=0;i<videos.length()&&i<12;i++){final JSONObject item=videos.optJSONObject(i);if(item==null||!item.optString("id").matches("[A-Za-z0-9_-]{11}"))continue;Button b=TvUi.button(app,item.optString("title"),()->play(item,videos));results.addView(b,new LinearLayout.LayoutParams(-1,TvUi.dp(app,64)));if(first==null)first=b;}if(first!=null)first.requestFocus();}
        // A failure for a superseded ticket is ignored so it cannot overwrite the status of the
        // newer search.
        @Override public void failure(String message){if(current()&&ticket==generation)failed();}});}
    /**
     * The full result array is passed as the queue, including entries the list skipped; tr picks
     * one of its three arguments by strings.index(), in Arabic, French, English order.
     */
    private void play(JSONObject video,JSONArray queue){if(!current())return;Intent intent=new Intent().setClassName(app,"com.valvibex.youtubeplayer.KidsPlayerActivity").putExtra("youtube_video_id",video.optString("id")).putExtra("youtube_video_title",video.optString("title")).putExtra("youtube_language",app.strings.index()).putExtra("kids_videos",queue.toString());app.startActivity(intent);} private String tr(String ar,String fr,String en){return new String[]{ar,fr,en}[app.strings.index()];}
}
