/*
 * Pairs hashtag and user-tag lists; the constructor keeps the given list references, not copies.
 */
package com.teltaria.models;

import java.util.List;

public class TagsTuple {
    public List<String> hashtags;
    public List<String> usertags;
    public TagsTuple(List<String> hashtags, List<String> usertags) {
        this.hashtags = hashtags;
        this.usertags = usertags;
    }
}
