/*
 * Stores a user name, a password, a refresh token and a two-factor token as one ActiveAndroid row
 * in the httpCredentials table, with no logic of its own.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "httpCredentials")
public final class HttpCredentials extends Model {
	@Column (name = "password")
	public String password;

	@Column (name = "refresh_token")
	public String refreshToken;

	@Column (name = "two_factor_token")
	public String twoFactorToken;

	@Column (name = "user")
	public String user;
}
