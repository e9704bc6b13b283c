// Stand-in for an ad offers wall, which is not rebuilt here: it only shows a short Toast so
// that its call can be seen.
package net.youmi.android.appoffers;

import android.content.Context;
import android.widget.Toast;

public class YoumiOffersManager {

	public static void showOffers(Context context, int type) {
		Toast.makeText(context, "Offers wall (stand-in)", Toast.LENGTH_SHORT).show();
	}
}
