package app.search.model;

/**
 * The result of a server call: the value read, whether one was read, and the HTTP status code.
 */
public class ValueHolder<T> {
    private boolean flag;
    private int position;
    private T value;

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
