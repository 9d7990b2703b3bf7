// Stand-in for android.support.v7.media.MediaRouteSelector of the support mediarouter-v7 library,
// which no registry serves: only the members the app calls.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes which routes a MediaRouter callback is interested in, by control category.
 */
public final class MediaRouteSelector {
	private final List<String> mControlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		mControlCategories = Collections.unmodifiableList(controlCategories);
	}

	/**
	 * True when the route supports any of the selector's control categories.
	 */
	boolean matches(MediaRouter.RouteInfo route) {
		for (String category : mControlCategories) {
			if (route.supportsControlCategory(category)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a selector from control categories.
	 */
	public static final class Builder {
		private final ArrayList<String> mControlCategories = new ArrayList<String>();

		public Builder addControlCategory(String category) {
			// A null category is kept here; the library's builder throws IllegalArgumentException.
			if (!mControlCategories.contains(category)) {
				mControlCategories.add(category);
			}
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<String>(mControlCategories));
		}
	}
}
