/*
 * Extractor factory: the uri-and-map form hands this factory, the uri and the map to e_2.a, and
 * the no-argument form returns FlacExtractor.a().
 */
package app.media.flac;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.e_2;
import com.google.android.exoplayer2.extractor.flac.FlacExtractor;

import java.util.Map;

public final class FlacExtractorsFactory implements ExtractorsFactory
{
  @Override
  public Extractor[] createExtractors(Uri uri, Map map) {
    return e_2.a(this, uri, map);
  }
  
  @Override
  public final Extractor[] createExtractors() {
    return FlacExtractor.a();
  }
}
