/*
 * Stand-in for the tablet's service lookup (part of the device stand-in, see Device).
 * The tablets this app runs on resolve an implicit service intent through the manifest's
 * intent filters; Robolectric refuses any intent without a component or package. This
 * shadow lets an intent through when it resolves to one of this app's services, as the
 * tablet does, and leaves every other check to Robolectric. Robolectric also lists a bound
 * intent with the started ones; BOUND tells Device which were only bound.
 */
package jp.co.welrirel.stubs;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class DeviceContextImpl extends ShadowContextImpl {

	static final Set<Intent> BOUND = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

	@Implementation
	@Override
	protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
		BOUND.add(service);
		return super.bindService(service, conn, flags);
	}

	/**
	 * An implicit intent that resolves to one of this app's services passes, unlike Robolectric,
	 * which throws IllegalArgumentException for any implicit service intent.
	 */
	@Override
	protected void validateServiceIntent(Intent service) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0);
		if (info == null || info.serviceInfo == null) {
			super.validateServiceIntent(service);
		}
	}
}
