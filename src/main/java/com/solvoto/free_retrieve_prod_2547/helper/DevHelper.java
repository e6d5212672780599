/*
 * Builds a fixed sample Video with HD and SD stream URLs, English and Spanish caption URLs, a
 * position of 80 and seven bookmarks, without needing a server reply.
 */
package com.solvoto.free_retrieve_prod_2547.helper;

import com.solvoto.free_retrieve_prod_2547.model.Bookmark;
import com.solvoto.free_retrieve_prod_2547.model.Video;

public class DevHelper {

    /**
     * Each bookmark carries its time twice, as hh:mm:ss text and as seconds, and the two agree;
     * for example, 00:02:18 is 2*60+18 = 138 seconds and 00:09:24 is 564.
     */
    public static Video getDevVideo() {

        // A new Video is built on every call, so a caller that changes the result does not affect
        // later calls.
        return new
                Video().withTitle("Creating a super new Document")
                .withHDUrl    ("http://download.content-dev.example/microsoft_word_2010__101_seriers_1836/rt_movies/upload/word2010_intro_1_creating_docs-800.mp4")
                .withSDUrl    ("http://download.content-dev.example/microsoft_word_2010__101_seriers_1836/rt_movies/upload/word2010_intro_1_creating_docs-640.mp4")
                .withEnglishCaptionsUrl ("http://download.content-dev.example/microsoft_word_2010__101_seriers_1836/rt_movies/upload/word2010_intro_1_creating_docs.xml")
                .withSpanishCaptionsUrl ("http://download.content-dev.example/microsoft_word_2010__101_seriers_1836/rt_movies/upload/word2010_intro_1_creating_docs_es.xml")
                .withPosition(80)
                .withBookmark(new Bookmark().withLabel("Review the Word Interface"   ).withTime("00:02:18").withSeconds ( 138.0D))
                .withBookmark(new Bookmark().withLabel("Change Views"   ).withTime("00:09:24").withSeconds ( 564.0D))
                .withBookmark(new Bookmark().withLabel("Customize the Status Bar"   ).withTime("00:14:34").withSeconds ( 874.0D))
                .withBookmark(new Bookmark().withLabel("Customize the Quick Access Toolbar"   ).withTime("00:16:28").withSeconds ( 988.0D))
                .withBookmark(new Bookmark().withLabel("Using the File Tab"   ).withTime("00:20:52").withSeconds ( 1252.0D))
                .withBookmark(new Bookmark().withLabel("Saving"   ).withTime("00:23:56").withSeconds ( 1436.0D))
                .withBookmark(new Bookmark().withLabel("Typing Text"   ).withTime("00:28:40").withSeconds ( 1720.0D))
                ;

    }
}
