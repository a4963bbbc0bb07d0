// Stand-in for Google Play services' wearable API: no paired device exists here (see README).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entry point of the wearable API. Keeps the peer nodes a caller (a test or a
 * start program) puts in with addPeer, and records messages sent to them.
 */
public class Wearable {
    public static final Api API = new Api();

    /** Each message sent to a known peer, as "nodeId path data". */
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    /** Each peer and the capability names it advertises, in insertion order. */
    private static final Map<Node, List<String>> peers = new LinkedHashMap<>();
    private static final Map<String, List<CapabilityApi.CapabilityListener>> listeners = new HashMap<>();

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            boolean known = findPeer(nodeId) != null;
            if (known) {
                // The message is only recorded in sent, never delivered to a listener service on a
                // peer; the data becomes text through the platform default charset.
                sent.add(nodeId + " " + path + " " + new String(data));
            }
            final Status status = new Status(known);
            return new PendingResult<SendMessageResult>(new SendMessageResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            final List<Node> nodes;
            synchronized (Wearable.class) {
                nodes = new ArrayList<>(peers.keySet());
            }
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return nodes;
                }

                @Override
                public Status getStatus() {
                    return new Status(true);
                }
            });
        }
    };

    public static final CapabilityApi CapabilityApi = new CapabilityApi() {
        @Override
        public void addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
            synchronized (Wearable.class) {
                List<CapabilityListener> list = listeners.get(capability);
                if (list == null) {
                    list = new ArrayList<>();
                    listeners.put(capability, list);
                }
                list.add(listener);
            }
        }

        @Override
        public void removeCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
            synchronized (Wearable.class) {
                List<CapabilityListener> list = listeners.get(capability);
                if (list != null) {
                    list.remove(listener);
                }
            }
        }

        @Override
        public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter) {
            // nodeFilter is ignored: FILTER_REACHABLE still returns every peer advertising the
            // name, even one added with nearby false, where Play services would keep only
            // reachable nodes.
            final CapabilityInfo info = capabilityInfo(capability);
            return new PendingResult<GetCapabilityResult>(new GetCapabilityResult() {
                @Override
                public CapabilityInfo getCapability() {
                    return info;
                }

                @Override
                public Status getStatus() {
                    return new Status(true);
                }
            });
        }
    };

    /** Adds a peer (display name = id) advertising the given capabilities and tells their listeners. */
    public static Node addPeer(final String id, final boolean nearby, String... capabilities) {
        Node node = new Node() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getDisplayName() {
                return id;
            }

            @Override
            public boolean isNearby() {
                return nearby;
            }
        };
        Map<CapabilityInfo, List<CapabilityApi.CapabilityListener>> toTell = new LinkedHashMap<>();
        synchronized (Wearable.class) {
            peers.put(node, Arrays.asList(capabilities));
            for (String capability : capabilities) {
                List<CapabilityApi.CapabilityListener> list = listeners.get(capability);
                if (list != null && !list.isEmpty()) {
                    toTell.put(capabilityInfo(capability), new ArrayList<>(list));
                }
            }
        }
        for (Map.Entry<CapabilityInfo, List<CapabilityApi.CapabilityListener>> e : toTell.entrySet()) {
            for (CapabilityApi.CapabilityListener l : e.getValue()) {
                l.onCapabilityChanged(e.getKey());
            }
        }
        return node;
    }

    /** Forgets peers, sent messages and listeners. */
    public static synchronized void reset() {
        // Peers go without any capability listener being told, while Play services tells listeners
        // when advertising nodes disappear.
        peers.clear();
        sent.clear();
        listeners.clear();
    }

    private static synchronized Node findPeer(String id) {
        for (Node node : peers.keySet()) {
            if (node.getId().equals(id)) {
                return node;
            }
        }
        return null;
    }

    private static synchronized CapabilityInfo capabilityInfo(final String name) {
        final Set<Node> nodes = new LinkedHashSet<>();
        for (Map.Entry<Node, List<String>> e : peers.entrySet()) {
            if (e.getValue().contains(name)) {
                nodes.add(e.getKey());
            }
        }
        return new CapabilityInfo() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public Set<Node> getNodes() {
                return nodes;
            }
        };
    }
}
