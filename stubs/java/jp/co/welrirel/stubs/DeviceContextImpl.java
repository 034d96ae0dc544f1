/*
 * Stand-in for the tablet's service lookup (part of the device stand-in, see Device).
 * The tablets this app runs on resolve an implicit service intent through the manifest's
 * intent filters; Robolectric refuses any intent without a component or package. This
 * shadow lets an intent through when it resolves to one of this app's services, as the
 * tablet does, and leaves every other check to Robolectric.
 * Robolectric also lists every bound intent among the started services; a tablet starts nothing
 * on a bind, so the binds are noted here for Device.runStartedServices to pass over.
 */
package jp.co.welrirel.stubs;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class DeviceContextImpl extends ShadowContextImpl {

	static final List<Intent.FilterComparison> BOUND = Collections.synchronizedList(new ArrayList<>());

	@Override
	@Implementation
	protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		boolean bound = super.bindService(intent, conn, flags);
		if (bound) {
			BOUND.add(new Intent.FilterComparison(intent));
		}
		return bound;
	}

	@Override
	protected void validateServiceIntent(Intent service) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0);
		if (info == null || info.serviceInfo == null) {
			super.validateServiceIntent(service);
		}
	}
}
