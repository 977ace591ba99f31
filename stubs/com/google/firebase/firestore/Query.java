// Stand-in for com.google.firebase.firestore.Query (firebase-firestore is not served): the filters and
// orderings the app uses, run over the documents of one collection in the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private enum Op { EQUAL, ARRAY_CONTAINS, IN, GREATER_THAN_OR_EQUAL }

    private static final class Filter {
        final String field;
        final Op op;
        final Object value;

        Filter(String field, Op op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    /** Stands for a field the document does not have. */
    static final Object MISSING = new Object();

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Filter> filters;
    private final List<Order> orders;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<>(), new ArrayList<>());
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters, List<Order> orders) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(new Filter(field, Op.EQUAL, DocumentMapper.serialize(value)));
    }

    public Query whereArrayContains(String field, Object value) {
        return where(new Filter(field, Op.ARRAY_CONTAINS, DocumentMapper.serialize(value)));
    }

    public Query whereIn(String field, List<? extends Object> values) {
        // Only emptiness is checked here, while Firebase also rejects 'in' lists longer than its
        // maximum size.
        if (values.isEmpty()) throw new IllegalArgumentException("Invalid Query. A non-empty array is required for 'in' filters.");
        return where(new Filter(field, Op.IN, DocumentMapper.serialize(values)));
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(new Filter(field, Op.GREATER_THAN_OR_EQUAL, DocumentMapper.serialize(value)));
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> more = new ArrayList<>(orders);
        more.add(new Order(field, direction));
        return new Query(firestore, collectionPath, filters, more);
    }

    public Task<QuerySnapshot> get() {
        return get(Source.SERVER);
    }

    public Task<QuerySnapshot> get(Source source) {
        // The source is ignored and every read comes from the in-memory store as an already
        // finished task, unlike Firebase, where CACHE reads only the local cache and the task
        // completes asynchronously.
        List<QueryDocumentSnapshot> docs = firestore.select(this);
        return Tasks.forResult(new QuerySnapshot(docs, DocumentChange.between(null, docs)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.watch(this, null, listener);
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<QuerySnapshot> listener) {
        return firestore.watch(this, null, listener);
    }

    private Query where(Filter filter) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(filter);
        return new Query(firestore, collectionPath, more, orders);
    }

    /** The matching documents directly under the collection, ordered by the orderBy fields, then by path. */
    List<QueryDocumentSnapshot> select(FirebaseFirestore store, TreeMap<String, Map<String, Object>> documents) {
        String prefix = collectionPath + "/";
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
            String path = entry.getKey();
            if (path.indexOf('/', prefix.length()) >= 0 || !matches(entry.getValue())) continue;
            result.add(new QueryDocumentSnapshot(store, path, entry.getValue()));
        }
        Comparator<QueryDocumentSnapshot> comparator = null;
        for (Order order : orders) {
            Comparator<QueryDocumentSnapshot> next = (a, b) -> compare(field(a.data, order.field), field(b.data, order.field));
            if (order.direction == Direction.DESCENDING) next = next.reversed();
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        // Ties keep ascending path order even after a descending orderBy, whereas Firestore breaks
        // ties by document ID in the direction of the last orderBy.
        if (comparator != null) result.sort(comparator);
        return result;
    }

    private boolean matches(Map<String, Object> data) {
        // a document without an orderBy field is not in the result
        for (Order order : orders) {
            if (field(data, order.field) == MISSING) return false;
        }
        for (Filter filter : filters) {
            Object value = field(data, filter.field);
            if (value == MISSING) return false;
            switch (filter.op) {
                case EQUAL:
                    if (compare(value, filter.value) != 0) return false;
                    break;
                case ARRAY_CONTAINS:
                    if (!(value instanceof List) || !contains((List<?>) value, filter.value)) return false;
                    break;
                case IN:
                    if (!contains((List<?>) filter.value, value)) return false;
                    break;
                case GREATER_THAN_OR_EQUAL:
                    // a range filter only matches values of the same type
                    if (typeOrder(value) != typeOrder(filter.value) || compare(value, filter.value) < 0) return false;
                    break;
            }
        }
        return true;
    }

    private static boolean contains(List<?> list, Object value) {
        for (Object item : list) {
            if (compare(item, value) == 0) return true;
        }
        return false;
    }

    /** The value at a field path ("a" or "a.b"), or MISSING. */
    static Object field(Map<String, Object> data, String fieldPath) {
        Object value = data;
        for (String part : fieldPath.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(part)) return MISSING;
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    // values of different types order by type: null, booleans, numbers, timestamps, strings,
    // references, lists, maps
    private static int typeOrder(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        if (value instanceof DocumentReference) return 5;
        if (value instanceof List) return 6;
        return 7;
    }

    static int compare(Object a, Object b) {
        int typeA = typeOrder(a);
        int typeB = typeOrder(b);
        if (typeA != typeB) return Integer.compare(typeA, typeB);
        switch (typeA) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // NaN sorts above every other number here through Double.compare, whereas
                // Firestore orders NaN before all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 5:
                return ((DocumentReference) a).path.compareTo(((DocumentReference) b).path);
            case 6:
                List<?> listA = (List<?>) a;
                List<?> listB = (List<?>) b;
                for (int i = 0; i < Math.min(listA.size(), listB.size()); i++) {
                    int c = compare(listA.get(i), listB.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(listA.size(), listB.size());
            default:
                // Maps compare by the text of their sorted entries here, unlike Firestore, which
                // compares their keys and values in key order.
                return new TreeMap<>((Map<?, ?>) a).toString().compareTo(new TreeMap<>((Map<?, ?>) b).toString());
        }
    }
}
