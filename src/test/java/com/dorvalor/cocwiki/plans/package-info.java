/**
 * The application is created lazily, so that {@link com.dorvalor.cocwiki.plans.Host} can prepare
 * Fresco's native loader before PlansApplication starts.
 */
@LazyApplication(LazyLoad.ON)
package com.dorvalor.cocwiki.plans;

import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
