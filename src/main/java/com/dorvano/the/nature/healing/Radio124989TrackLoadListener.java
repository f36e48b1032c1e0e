package com.dorvano.the.nature.healing;

/**
 * Track-info listener that shows the stream info for the captured item.
 */
final class Radio124989TrackLoadListener implements com.dorvano.the.nature.healing.StreamInfoTask.TrackLoadListener
{
    
    final Radio124989 this$0;
    final AudioItem val$item;
    
    Radio124989TrackLoadListener(final Radio124989 paramRadio124989, AudioItem val$item)
    {
        this$0 = paramRadio124989;
        this.val$item = val$item;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info)
    {
        this$0.showTrackInfo(this.val$item, info);
    }
    
    @Override
    public final void onError(String body, int code)
    {
        // Only failure codes -3 and -1 keep the response body; every other code is ignored.
        if (code != -3 && code != -1)
        {
            return;
        }
        this$0.lastBadHtml = body;
    }
}
