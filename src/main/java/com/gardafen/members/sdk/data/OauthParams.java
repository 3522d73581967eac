/*
 * Stores an access token and a refresh token as one ActiveAndroid row in the oauthParams table.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "oauthParams")
public final class OauthParams extends Model {
	@Column (name = "accessToken")
	public String accessToken;

	@Column (name = "refreshToken")
	public String refreshToken;
}
