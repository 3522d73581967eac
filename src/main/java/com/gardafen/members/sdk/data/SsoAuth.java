/*
 * Stores an SSO authentication payload as a JSON string in one ActiveAndroid row of the sso_auth
 * table.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "sso_auth")
@Instrumented
public final class SsoAuth extends Model {
	@Column (name = "authentication")
	public String authentication;

	public SsoAuth(JSONObject jsonObject) {
		// For a non-null object, the instrumented toString serializes it into authentication.
		this.authentication = !(jsonObject instanceof JSONObject)?jsonObject.toString():JSONObjectInstrumentation.toString(jsonObject);
	}

	/**
	 * ActiveAndroid creates rows loaded from the table through this no-argument constructor.
	 */
	public SsoAuth(){

	}
}
