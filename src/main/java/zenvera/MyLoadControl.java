/*
 * Load control that keeps a caller-chosen amount of already played media behind the playhead and
 * retains it starting from a keyframe.
 */
package zenvera;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

   public class MyLoadControl extends DefaultLoadControl {

   long backBufferUs;

   public MyLoadControl(long backBufferDurationMs) {
      super(new DefaultAllocator(true, 65536), 50000, 50000, 500, 2500, -1, false, 0, false);
      // Converts milliseconds to microseconds, so 30000 ms becomes 30,000,000 us.
      // getBackBufferDurationUs reports this stored value rather than the superclass's.
      backBufferUs = backBufferDurationMs * 1000;
   }

   @Override
   public boolean retainBackBufferFromKeyframe() {
      return true;
   }

   @Override
   public long getBackBufferDurationUs() {
      return backBufferUs;
   }

}
