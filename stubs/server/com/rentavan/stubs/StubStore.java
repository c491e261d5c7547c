/*
 * Stand-in for the data behind the app's web services (local replacement, test-only): the registered users,
 * the tracks from the seed file and from uploads, each user's favourites and last live position. Track figures
 * (length, heights, ascent, descent, point count, round trip or one-way) are computed from the points.
 */
package com.rentavan.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Keeps users and tracks in insertion-ordered maps that load fills from a seed file of
 * '|'-separated lines, where each "seg" line adds to the latest "track", which is stored by
 * addTrack when the next "track" line or the end of the file is reached. addTrack runs compute
 * before storing, so every track needs at least one segment with a point. Users are keyed by exact
 * name, while userNamed and userWithEmail match case-insensitively. userForHash splits the
 * Base64-decoded text at its last '|', looks the name up exactly and compares MD5 hex
 * case-insensitively. newFileId draws ten lowercase letters until no track holds them. newestFirst
 * orders by createdDate as text, newest first, with ties by fileId ascending.
 */
final class StubStore {

    /** The createdDate pattern, the app's dateFormatIntern. */
    static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    static final int PUBLIC = 1;
    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final double ROUND_TRIP_KM = 0.5;

    static final class User {
        String name;
        String md5Password;
        String preferredTrackType;
        String email;
        boolean netCheckEnabled;
        final List<String> favourites = new ArrayList<String>();
        Map<String, String> livePosition;
    }

    static final class Track {
        String fileId;
        String username;
        int status;
        String createdDate;
        String name;
        String startAddress;
        String description;
        List<String> types;
        List<String> attributes;
        List<String> classifications;
        List<String> roads;
        List<String> roadbeds;
        List<String> characters;
        final List<List<double[]>> segments = new ArrayList<List<double[]>>();
        double lat, lon, length, ascent, descent, minHeight, maxHeight;
        int points, property;

        /** Works out the figures the service reports from the points (lat, lon, ele). */
        void compute() {
            double[] first = segments.get(0).get(0);
            double[] last = first;
            lat = first[0];
            lon = first[1];
            minHeight = Double.MAX_VALUE;
            maxHeight = -Double.MAX_VALUE;
            for (List<double[]> segment : segments) {
                double[] previous = null;
                for (double[] p : segment) {
                    if (previous != null) {
                        length += distanceKm(previous[0], previous[1], p[0], p[1]);
                        double rise = p[2] - previous[2];
                        if (rise > 0) {
                            ascent += rise;
                        } else {
                            descent -= rise;
                        }
                    }
                    minHeight = Math.min(minHeight, p[2]);
                    maxHeight = Math.max(maxHeight, p[2]);
                    points++;
                    previous = p;
                    last = p;
                }
            }
            property = distanceKm(first[0], first[1], last[0], last[1]) < ROUND_TRIP_KM ? 1 : 2;
        }
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Track> tracks = new LinkedHashMap<String, Track>();
    private final Random random = new Random();

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }

    static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date());
    }

    User addUser(String name, String password, String preferredTrackType, String email, boolean netCheckEnabled) {
        User user = new User();
        user.name = name;
        user.md5Password = md5Hex(password);
        user.preferredTrackType = preferredTrackType;
        user.email = email;
        user.netCheckEnabled = netCheckEnabled;
        users.put(name, user);
        return user;
    }

    /** The user of that name, in any case. */
    User userNamed(String name) {
        for (User user : users.values()) {
            if (user.name.equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    User userWithEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    /** The user whose Base64("name|md5hex(password)") login hash this is, or null. */
    User userForHash(String hash) {
        if (hash == null || hash.isEmpty()) {
            return null;
        }
        String plain;
        try {
            plain = new String(Base64.getDecoder().decode(hash.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int bar = plain.lastIndexOf('|');
        User user = bar < 0 ? null : users.get(plain.substring(0, bar));
        return user != null && user.md5Password.equalsIgnoreCase(plain.substring(bar + 1)) ? user : null;
    }

    String newFileId() {
        String id;
        do {
            char[] chars = new char[10];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) ('a' + random.nextInt(26));
            }
            id = new String(chars);
        } while (tracks.containsKey(id));
        return id;
    }

    void addTrack(Track track) {
        track.compute();
        tracks.put(track.fileId, track);
    }

    int countPublicTracks(String username) {
        int count = 0;
        for (Track track : tracks.values()) {
            if (track.username.equals(username) && track.status == PUBLIC) {
                count++;
            }
        }
        return count;
    }

    static List<String> keys(String commaList) {
        List<String> keys = new ArrayList<String>();
        for (String key : commaList.split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        return keys;
    }

    /** Reads the seed file: user, track and seg lines, see its header. */
    void load(File seed) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(seed), StandardCharsets.UTF_8));
        try {
            Track track = null;
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\\|", -1);
                if (f[0].equals("user")) {
                    addUser(f[1], f[2], f[3], f[4], Boolean.parseBoolean(f[5]));
                } else if (f[0].equals("track")) {
                    if (track != null) {
                        addTrack(track);
                    }
                    track = new Track();
                    track.fileId = f[1];
                    track.username = f[2];
                    track.status = Integer.parseInt(f[3]);
                    track.createdDate = f[4];
                    track.name = f[5];
                    track.startAddress = f[6];
                    track.description = f[7].isEmpty() ? null : f[7];
                    track.types = keys(f[8]);
                    track.attributes = keys(f[9]);
                    track.classifications = keys(f[10]);
                    track.roads = keys(f[11]);
                    track.roadbeds = keys(f[12]);
                    track.characters = keys(f[13]);
                } else if (f[0].equals("seg")) {
                    List<double[]> segment = new ArrayList<double[]>();
                    for (String point : f[1].trim().split("\\s+")) {
                        String[] v = point.split(",");
                        segment.add(new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2])});
                    }
                    track.segments.add(segment);
                }
            }
            if (track != null) {
                addTrack(track);
            }
        } finally {
            in.close();
        }
    }

    /** Newest first, as listings show them. */
    List<Track> newestFirst(List<Track> list) {
        Collections.sort(list, (a, b) -> b.createdDate.compareTo(a.createdDate) != 0
                ? b.createdDate.compareTo(a.createdDate) : a.fileId.compareTo(b.fileId));
        return list;
    }
}
