// Stand-in for authlib's com.mojang.authlib.minecraft.UserApiService: the token it was made with and stored properties.
package com.mojang.authlib.minecraft;

public class UserApiService {
    /** The user's properties (chat allowed and so on); the stand-in keeps none. */
    public record UserProperties() {
    }

    /** OFFLINE_PROPERTIES */
    public static final UserProperties OFFLINE_PROPERTIES = new UserProperties();

    /** The access token this service was made with, and the properties it answers: stored. */
    public final String accessToken;
    public UserProperties properties = OFFLINE_PROPERTIES;

    public UserApiService(String accessToken) { this.accessToken = accessToken; }

    /** fetchProperties() */
    public UserProperties fetchProperties() { return properties; }
}
