package kotlin.text;

public final class f extends kotlin.collections.g {
    public final h_2 b;

    public f(h_2 matchResult) {
        this.b = matchResult;
    }

    @Override
    public final boolean contains(Object obj) {
        // Only strings can be elements, so other types get false here and -1 from both index
        // searches.
        if (obj instanceof String) {
            return super.contains((String) obj);
        }
        return false;
    }

    @Override
    public final Object get(int i) {
        // A group that took no part in the match comes back as an empty string, not null.
        String group = this.b.a_2.group(i);
        return group == null ? "" : group;
    }

    @Override
    public final int getSize() {
        // Group zero is the whole match, so two capture groups give a size of 3.
        return this.b.a_2.groupCount() + 1;
    }

    @Override
    public final int indexOf(Object obj) {
        if (obj instanceof String) {
            return super.indexOf((String) obj);
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (obj instanceof String) {
            return super.lastIndexOf((String) obj);
        }
        return -1;
    }
}
