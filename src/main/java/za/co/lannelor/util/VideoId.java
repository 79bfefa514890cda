/*
 * Passes a video id unchanged to the YouTubeId superclass constructor, giving it its own type.
 */
package za.co.lannelor.util;

import com.keyes.youtube.YouTubeId;

public class VideoId extends YouTubeId {

    public VideoId(String pId)
    {
        super(pId);
    }
    
}
