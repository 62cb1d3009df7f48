/*
 * Builds JavaScript that reshapes a video listing page into a grid for remote-control use and
 * moves a focus ring around it with direction, select, show and hide commands. INSTALL holds two
 * self-guarding scripts. The first marks video cards and lays out their shared parents as
 * three-column grids, and it re-runs after DOM changes. The second tracks the focused element,
 * draws the ring and answers each command with a short status string. call maps an action name to
 * one of the navigator's functions and returns INSTALL followed by that invocation, and the caller
 * evaluates the script and reads back its string result.
 */
package com.selrivel.app;

/**
 * Holds only a constant and one static method, and the private constructor below keeps it from
 * being instantiated.
 */
final class YouTubeRemoteNavigation {

    /**
     * The first script takes each card, meaning an element matching CARD that holds a VIDEO match
     * and is not inside another card, and groups it under the nearest of its first four ancestors
     * whose children each hold at most one card while two or more children hold one. Six children
     * that each wrap one card become a three-column grid, and a child holding two cards stops the
     * climb. DOM mutations are debounced by 100 ms before refresh runs again, and each refresh
     * ends by calling the navigator's refresh. The navigator skips targets under 28 px on a side
     * or under 44 px on both sides, except text fields.
     */
    static final String INSTALL =
            "(function(){if(window.__princeGrid)return;"
                    + "var CARD='ytm-video-with-context-renderer,ytm-rich-item-renderer,ytm-compact-video-renderer,ytd-video-renderer,ytd-rich-item-renderer,ytd-grid-video-renderer,ytm-lockup-view-model,.ytm-lockup-view-model,.yt-lockup-view-model';"
                    + "var VIDEO='a[href*=\"watch?\"],a[href*=\"/shorts/\"],img[src*=\"/vi/\"],img[src*=\"/vi_webp/\"],.compact-media-item-image,.video-thumbnail-container-compact,.video-thumbnail-container-large';"
                    + "var style=document.createElement('style');style.id='prince-tv-grid-style';"
                    + "style.textContent='.prince-tv-video-grid{display:grid!important;grid-template-columns:repeat(3,minmax(0,1fr))!important;gap:18px!important;padding:16px 14px 90px!important;box-sizing:border-box!important;align-items:start!important;}.prince-tv-video-grid>*{grid-column:1 / -1;min-width:0;}.prince-tv-video-grid>.prince-tv-video-card,.prince-tv-video-grid>.prince-tv-grid-cell{grid-column:auto!important;width:auto!important;min-width:0!important;margin:0!important;box-sizing:border-box!important;}.prince-tv-video-card{background:#161a22!important;border-radius:18px!important;padding:10px!important;overflow:hidden!important;}.prince-tv-video-card .compact-media-item,.prince-tv-video-card.yt-lockup-view-model{display:flex!important;flex-direction:column!important;align-items:stretch!important;}.prince-tv-video-card .compact-media-item-image,.prince-tv-video-card .media-item-thumbnail-container,.prince-tv-video-card .video-thumbnail-container-compact,.prince-tv-video-card .video-thumbnail-container-large,.prince-tv-video-card .yt-lockup-view-model__content-image{width:100%!important;min-width:0!important;max-width:none!important;max-height:none!important;height:auto!important;margin:0!important;background:#000!important;border-radius:12px!important;overflow:hidden!important;}.prince-tv-video-card img[src*=\"/vi/\"],.prince-tv-video-card img[src*=\"/vi_webp/\"]{width:100%!important;height:auto!important;max-width:100%!important;max-height:none!important;object-fit:contain!important;position:relative!important;}.prince-tv-video-card .compact-media-item-metadata{width:100%!important;min-width:0!important;margin:8px 0 0!important;}.prince-tv-video-card h3,.prince-tv-video-card h4{white-space:normal!important;overflow-wrap:break-word!important;font-size:16px!important;line-height:1.35!important;}.__prince-focus{outline:none!important;}';"
                    + "(document.head||document.documentElement).appendChild(style);"
                    + "function refresh(){"
                    + "var all=document.querySelectorAll(CARD),groups=[];"
                    + "for(var i=0;i<all.length;i++){var e=all[i];if(!e.querySelector(VIDEO)||!e.parentElement)continue;if(e.parentElement.closest('.prince-tv-video-card'))continue;if(!e.classList.contains('prince-tv-video-card'))e.classList.add('prince-tv-video-card');e.setAttribute('tabindex','-1');var p=e.parentElement;for(var depth=0;p&&depth<4&&p!==document.body&&p!==document.documentElement;depth++,p=p.parentElement){var cells=[],many=false;for(var k=0;k<p.children.length;k++){var cell=p.children[k];var count=cell.classList.contains('prince-tv-video-card')?1:cell.querySelectorAll('.prince-tv-video-card').length;if(count>1){many=true;break;}if(count===1)cells.push(cell);}if(!many&&cells.length>=2){for(var k=0;k<cells.length;k++)cells[k].classList.add('prince-tv-grid-cell');if(groups.indexOf(p)<0)groups.push(p);break;}if(many)break;}}"
                    + "for(var j=0;j<groups.length;j++){var p=groups[j],n=0;for(var k=0;k<p.children.length;k++)if(p.children[k].classList.contains('prince-tv-grid-cell'))n++;if(n>=2&&!p.classList.contains('prince-tv-video-grid'))p.classList.add('prince-tv-video-grid');}"
                    + "if(window.__princeNav&&window.__princeNav.refresh)window.__princeNav.refresh();}"
                    + "window.__princeGrid={refresh:refresh,cardSelector:'.prince-tv-video-card'};"
                    + "refresh();"
                    + "if(typeof MutationObserver==='function'){"
                    + "var pending=null;"
                    + "new MutationObserver(function(){if(pending!==null)clearTimeout(pending);"
                    + "pending=setTimeout(function(){pending=null;refresh();},100);"
                    + "}).observe(document.documentElement,{childList:true,subtree:true});}"
                    + "})();"
                    + "(function(){if(window.__princeNav)return;"
                    + "var cur=null,shown=false,waitingCards=false;"
                    + "var ring=document.createElement('div');ring.id='prince-tv-focus-ring';ring.setAttribute('aria-hidden','true');"
                    + "ring.style.cssText='display:none;position:fixed;pointer-events:none;box-sizing:border-box;border:6px solid #ff163f;border-radius:18px;box-shadow:0 0 0 2px #fff,inset 0 0 0 2px #fff,0 0 20px rgba(255,22,63,.8);z-index:2147483500;';"
                    + "document.documentElement.appendChild(ring);"
                    + "var SEL='a[href],button,[role=\"button\"],[role=\"tab\"],[role=\"link\"],input,textarea,video,[tabindex]:not([tabindex=\"-1\"])';"
                    + "var SKIP=/(open app|ouvrir l.app|ouvrir dans l.app|\\u0641\\u062a\\u062d \\u0627\\u0644\\u062a\\u0637\\u0628\\u064a\\u0642)/i;"
                    + "function vis(e){var r=e.getBoundingClientRect();"
                    + "var inp=e.tagName==='INPUT'||e.tagName==='TEXTAREA';"
                    + "if(!inp&&(r.width<28||r.height<28||(r.width<44&&r.height<44)))return null;"
                    + "if(e.disabled)return null;"
                    + "var s=getComputedStyle(e);if(s.visibility==='hidden'||s.display==='none'||parseFloat(s.opacity)===0)return null;"
                    + "if(e.closest&&e.closest('[aria-hidden=\"true\"],[hidden]'))return null;return r;}"
                    + "function card(e){return e.closest&&window.__princeGrid?e.closest(window.__princeGrid.cardSelector):null;}"
                    + "function rect(e){var p=card(e);return (p||e).getBoundingClientRect();}"
                    + "function draw(){if(!shown||!valid()||document.getElementById('prince-trial-fullscreen-style')){ring.style.display='none';return;}var r=rect(cur),l=Math.max(4,r.left-3),t=Math.max(4,r.top-3);var right=Math.min(innerWidth-4,r.right+3),bottom=Math.min(innerHeight-4,r.bottom+3);if(right<=l||bottom<=t){ring.style.display='none';return;}ring.style.left=l+'px';ring.style.top=t+'px';ring.style.width=(right-l)+'px';ring.style.height=(bottom-t)+'px';ring.style.display='block';}"
                    + "function list(skipGrid){if(!skipGrid&&window.__princeGrid)window.__princeGrid.refresh();"
                    + "var out=[];"
                    + "var cards=document.querySelectorAll('.prince-tv-video-card');"
                    + "for(var i=0;i<cards.length;i++){var r=vis(cards[i]);if(r)out.push({e:cards[i],r:r});}"
                    + "var all=document.querySelectorAll(SEL);"
                    + "for(var i=0;i<all.length;i++){var e=all[i],r=vis(e);if(!r)continue;var t=(e.getAttribute('aria-label')||e.textContent||'').trim();if(SKIP.test(t))continue;var h=e.tagName==='A'?e.href:'';if(card(e))continue;r=rect(e);out.push({e:e,r:r});}"
                    + "return out;}"
                    + "function ctr(r){return{x:r.left+r.width/2,y:r.top+r.height/2};}"
                    + "function setCur(e){if(cur&&cur.classList)cur.classList.remove('__prince-focus');"
                    + "cur=e;shown=true;e.classList.add('__prince-focus');try{e.focus({preventScroll:true});}catch(x){}"
                    + "var target=card(e)||e;try{target.scrollIntoView({block:'center',inline:'nearest',behavior:'auto'});}catch(x){target.scrollIntoView();}"
                    + "draw();}"
                    + "function first(c){var b=null,bs=Infinity,hasCard=false;"
                    + "for(var i=0;i<c.length;i++)if(card(c[i].e)&&c[i].r.bottom>=0&&c[i].r.top<=innerHeight)hasCard=true;"
                    + "for(var i=0;i<c.length;i++){var r=c[i].r;if(hasCard&&!card(c[i].e))continue;if(r.bottom<0||r.top>innerHeight)continue;"
                    + "var s=r.top*3+r.left;if(s<bs){bs=s;b=c[i];}}"
                    + "return b||c[0];}"
                    + "function valid(){return cur&&document.contains(cur)&&vis(cur);}"
                    + "function move(d){var c=list();waitingCards=false;if(!c.length)return 'empty';if(!valid()){setCur(first(c).e);return 'ok';}"
                    + "var a=rect(cur),ca=ctr(a),best=null,bs=Infinity;"
                    + "if(card(cur)){"
                    + "for(var i=0;i<c.length;i++){var e=c[i].e;if(e===cur||!card(e))continue;var b=c[i].r,cb=ctr(b),s;"
                    + "if(d==='left'||d==='right'){if(Math.abs(b.top-a.top)>20||(d==='right'?cb.x<=ca.x+8:cb.x>=ca.x-8))continue;s=Math.abs(cb.x-ca.x);}"
                    + "else{if(d==='down'?b.top<=a.top+20:b.top>=a.top-20)continue;s=Math.abs(b.top-a.top)+Math.abs(cb.x-ca.x)*3;}"
                    + "if(s<bs){bs=s;best=c[i];}}"
                    + "if(best){setCur(best.e);return 'ok';}"
                    + "if(d==='left'||d==='right')return 'edge';bs=Infinity;}"
                    + "for(var i=0;i<c.length;i++){var e=c[i].e;if(e===cur||cur.contains(e)||e.contains(cur))continue;var b=c[i].r,cb=ctr(b),pr,or,dr;"
                    + "var hg=Math.max(0,Math.max(a.left-b.right,b.left-a.right)),vg=Math.max(0,Math.max(a.top-b.bottom,b.top-a.bottom));"
                    + "if(d==='down'){if(cb.y<=ca.y+8)continue;pr=Math.max(0,b.top-a.bottom);or=hg;dr=Math.abs(cb.x-ca.x);}"
                    + "else if(d==='up'){if(cb.y>=ca.y-8)continue;pr=Math.max(0,a.top-b.bottom);or=hg;dr=Math.abs(cb.x-ca.x);}"
                    + "else if(d==='right'){if(cb.x<=ca.x+8)continue;pr=Math.max(0,b.left-a.right);or=vg;dr=Math.abs(cb.y-ca.y);}"
                    + "else{if(cb.x>=ca.x-8)continue;pr=Math.max(0,a.left-b.right);or=vg;dr=Math.abs(cb.y-ca.y);}"
                    + "var s=pr+or*3+dr*0.05;if(s<bs){bs=s;best=c[i];}}"
                    + "if(best){setCur(best.e);return 'ok';}"
                    + "if(d==='down'){window.scrollBy(0,innerHeight*0.7);return 'scrolled';}"
                    + "if(d==='up'&&window.scrollY>10){window.scrollBy(0,-innerHeight*0.7);return 'scrolled';}"
                    + "return 'edge';}"
                    + "function activate(){if(!valid())return 'none';var e=cur;"
                    + "if(e.tagName==='VIDEO'){if(e.paused)e.play();else e.pause();return 'ok';}"
                    + "if(e.tagName==='INPUT'||e.tagName==='TEXTAREA')return 'search';"
                    + "var p=card(e),l=p?p.querySelector('a[href*=\"watch?\"],a[href*=\"/shorts/\"]'):(e.closest?e.closest('a[href]'):null);"
                    + "if(l&&/\\/watch\\?|\\/shorts\\//.test(l.href))return 'watch:'+l.href;"
                    + "if(p){var target=p.querySelector('[role=\"link\"],.compact-media-item-image,.media-item-thumbnail-container');(target||p).click();return 'ok';}"
                    + "e.click();return 'ok';}"
                    + "function hasCards(c){for(var i=0;i<c.length;i++)if(card(c[i].e))return true;return false;}"
                    + "function reconcile(){if(!shown)return;var c=list(true);"
                    + "if(c.length&&(!valid()||(waitingCards&&hasCards(c)))){waitingCards=false;setCur(first(c).e);}else draw();}"
                    + "function show(){var c=list();shown=true;waitingCards=!hasCards(c);if(!c.length)return 'empty';setCur(valid()?cur:first(c).e);return 'ok';}"
                    + "function hide(){shown=false;ring.style.display='none';return 'ok';}"
                    + "window.__princeNav={move:move,activate:activate,show:show,hide:hide,refresh:reconcile};"
                    + "window.addEventListener('scroll',draw,true);window.addEventListener('resize',draw);"
                    + "})();";

    /**
     * Private so no instance is ever created; every member is static.
     */
    private YouTubeRemoteNavigation() {
    }

    /**
     * The window.__princeGrid and window.__princeNav checks at the top of each INSTALL part make a
     * second run return at once. The style, ring, observer and scroll listeners are therefore
     * added once per page, however often this is called. The page's answer is 'missing' only if
     * the navigator object still does not exist. A null action makes the string switch throw
     * NullPointerException.
     */
    static String call(String action) {
        // Set in every branch that does not throw, so it is definitely assigned before the return
        // builds the script.
        final String script;
        switch (action) {
            // show refreshes the grid and marks the ring as shown. It keeps the current element if
            // it is still valid, otherwise it focuses the first candidate, and it returns 'empty'
            // when nothing is focusable. When no cards exist yet it sets waitingCards, so that
            // when cards load, the grid refresh's call to reconcile moves focus to the first card.
            // reconcile lists without refreshing the grid, because the grid refresh is what called
            // it and refreshing again would recurse.
            case "show":
                script = "show()";
                break;
            // hide only clears the shown flag and hides the ring; the current element is kept, so
            // a later show resumes on it if it is still valid.
            case "hide":
                script = "hide()";
                break;
            // activate returns 'none' without a valid focus and toggles play on a video. It
            // returns 'search' for a text field. For a card, or an element inside a link, whose
            // link is a watch or shorts URL, it returns 'watch:' plus that URL. Otherwise it
            // clicks the card's link-like thumbnail, the card, or the element, and returns 'ok'.
            case "activate":
                script = "activate()";
                break;
            // From a card, move first tries only other cards. Left and right require a top within
            // 20 px and a center more than 8 px over, scored by horizontal center distance. Up and
            // down require a top more than 20 px away, scored by top distance plus three times
            // horizontal offset. For example, moving down from top 100, cards at top 400 with
            // offsets 0 and 150 score 300 and 750. If no card lies left or right it returns
            // 'edge'; vertically it falls through to all targets.
            case "up":
            case "down":
            case "left":
            case "right":
                // In the general search a candidate's center must lie more than 8 px past the
                // current one, and it must neither contain nor sit inside it. The score is the gap
                // along the direction plus three times the sideways gap plus 0.05 of the center
                // drift, so an aligned neighbour beats a closer offset one. With no candidate,
                // down scrolls 70 percent of the viewport and up does so only when more than 10 px
                // from the top, and both return 'scrolled'.
                script = "move('" + action + "')";
                break;
            // Any other text, including a different letter case, is rejected here, so only the
            // four fixed direction words are ever spliced into the move call.
            default:
                throw new IllegalArgumentException("Unsupported navigation action");
        }
        // Installs the helpers first if the page does not have them yet, then runs the action.
        return INSTALL + "(function(){return window.__princeNav?window.__princeNav."
                + script + ":'missing';})()";
    }
}
