package com.elnemex.twitter;

public class TwitterUser {
    public String name;
    public String profile_image_url;
}
