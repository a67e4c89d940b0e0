package u153.uth.uth210;

import java.text.Collator;
import java.util.Comparator;

// One row of A02's device list: the shown title and the key its click handlers cut apart.
public class ListData {
	public String mTitle;
	public String mMac;

	public static final Comparator<ListData> ALPHA_COMPARATOR = new Comparator<ListData>() {
		private final Collator sCollator = Collator.getInstance();

		@Override
		public int compare(ListData a, ListData b) {
			return sCollator.compare(a.mTitle, b.mTitle);
		}
	};
}
