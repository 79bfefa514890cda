/*
 * Passes a playlist id unchanged to the YouTubeId superclass constructor, giving it its own type.
 */
package za.co.lannelor.util;

import com.keyes.youtube.YouTubeId;

public class PlaylistId extends YouTubeId {

    public PlaylistId(String pId)
    {
        super(pId);
    }
    
}
