/*
 * Holds JavaScript for a YouTube web page that lays video cards out in a three-column grid. It
 * injects a stylesheet once, then a refresh routine tags card elements and the containers holding
 * them with classes that stylesheet targets, and reruns when the DOM changes. It publishes
 * window.__princeGrid so callers can trigger a refresh, and afterwards calls
 * window.__princeNav.refresh when that object exists, so navigation sees the new layout.
 */
package com.selrivel.app;

final class YouTubeGridLayout {
    /**
     * Only a holder for the constant; no instances.
     */
    private YouTubeGridLayout() {}

    /**
     * refresh marks as a card each element matching CARD that contains a watch or shorts link or a
     * video thumbnail, skipping cards nested in another card. From the card's parent it climbs at
     * most four levels: the first ancestor where no child holds more than one card and at least
     * two children hold one becomes a grid and those children its cells, while other children span
     * the full row; a child with several cards stops the climb. Mutations are debounced so refresh
     * runs once, 100 ms after the last of a burst, and the __princeGrid guard stops a second
     * injection from adding another stylesheet or observer.
     */
    static final String INSTALL = "(function(){"
        + "if(window.__princeGrid)return;"
        + "var CARD='ytm-video-with-context-renderer,ytm-rich-item-renderer,ytm-compact-video-renderer,ytd-video-renderer,ytd-rich-item-renderer,ytd-grid-video-renderer,ytm-lockup-view-model,.ytm-lockup-view-model,.yt-lockup-view-model';"
        + "var VIDEO='a[href*=\"watch?\"],a[href*=\"/shorts/\"],img[src*=\"/vi/\"],img[src*=\"/vi_webp/\"],.compact-media-item-image,.video-thumbnail-container-compact,.video-thumbnail-container-large';"
        + "var style=document.createElement('style');style.id='prince-tv-grid-style';"
        + "style.textContent='.prince-tv-video-grid{display:grid!important;grid-template-columns:repeat(3,minmax(0,1fr))!important;gap:18px!important;padding:16px 14px 90px!important;box-sizing:border-box!important;align-items:start!important;}"
        + ".prince-tv-video-grid>*{grid-column:1 / -1;min-width:0;}"
        + ".prince-tv-video-grid>.prince-tv-video-card,.prince-tv-video-grid>.prince-tv-grid-cell{grid-column:auto!important;width:auto!important;min-width:0!important;margin:0!important;box-sizing:border-box!important;}"
        + ".prince-tv-video-card{background:#161a22!important;border-radius:18px!important;padding:10px!important;overflow:hidden!important;}"
        + ".prince-tv-video-card .compact-media-item,.prince-tv-video-card.yt-lockup-view-model{display:flex!important;flex-direction:column!important;align-items:stretch!important;}"
        + ".prince-tv-video-card .compact-media-item-image,.prince-tv-video-card .media-item-thumbnail-container,.prince-tv-video-card .video-thumbnail-container-compact,.prince-tv-video-card .video-thumbnail-container-large,.prince-tv-video-card .yt-lockup-view-model__content-image{width:100%!important;min-width:0!important;max-width:none!important;max-height:none!important;height:auto!important;margin:0!important;background:#000!important;border-radius:12px!important;overflow:hidden!important;}"
        + ".prince-tv-video-card img[src*=\"/vi/\"],.prince-tv-video-card img[src*=\"/vi_webp/\"]{width:100%!important;height:auto!important;max-width:100%!important;max-height:none!important;object-fit:contain!important;position:relative!important;}"
        + ".prince-tv-video-card .compact-media-item-metadata{width:100%!important;min-width:0!important;margin:8px 0 0!important;}"
        + ".prince-tv-video-card h3,.prince-tv-video-card h4{white-space:normal!important;overflow-wrap:break-word!important;font-size:16px!important;line-height:1.35!important;}"
        + ".__prince-focus{outline:none!important;}';"
        + "(document.head||document.documentElement).appendChild(style);"
        + "function refresh(){"
        + "var all=document.querySelectorAll(CARD),groups=[];"
        + "for(var i=0;i<all.length;i++){var e=all[i];if(!e.querySelector(VIDEO)||!e.parentElement)continue;"
        + "if(e.parentElement.closest('.prince-tv-video-card'))continue;"
        + "if(!e.classList.contains('prince-tv-video-card'))e.classList.add('prince-tv-video-card');"
        + "e.setAttribute('tabindex','-1');"
        + "var p=e.parentElement;for(var depth=0;p&&depth<4&&p!==document.body&&p!==document.documentElement;depth++,p=p.parentElement){"
        + "var cells=[],many=false;"
        + "for(var k=0;k<p.children.length;k++){var cell=p.children[k];var count=cell.classList.contains('prince-tv-video-card')?1:cell.querySelectorAll('.prince-tv-video-card').length;"
        + "if(count>1){many=true;break;}if(count===1)cells.push(cell);}"
        + "if(!many&&cells.length>=2){for(var k=0;k<cells.length;k++)cells[k].classList.add('prince-tv-grid-cell');if(groups.indexOf(p)<0)groups.push(p);break;}"
        + "if(many)break;}}for(var j=0;j<groups.length;j++){var p=groups[j],n=0;for(var k=0;k<p.children.length;k++)if(p.children[k].classList.contains('prince-tv-grid-cell'))n++;"
        + "if(n>=2&&!p.classList.contains('prince-tv-video-grid'))p.classList.add('prince-tv-video-grid');}"
        + "if(window.__princeNav&&window.__princeNav.refresh)window.__princeNav.refresh();}"
        + "window.__princeGrid={refresh:refresh,cardSelector:'.prince-tv-video-card'};refresh();"
        + "if(typeof MutationObserver==='function'){var pending=null;new MutationObserver(function(){if(pending!==null)clearTimeout(pending);pending=setTimeout(function(){pending=null;refresh();},100);}).observe(document.documentElement,{childList:true,subtree:true});}"
        + "})();";
}
