package common.service;

import ipc.StubBase;

public abstract class GmsBaseClient extends StubBase implements ServiceInterface {
    /**
     * Always 0, assigned once in the static block.
     */
    public static final int DEFAULT_FLAGS;

    protected GmsBaseClient() {
        super(null, 0);
    }

    static {
        DEFAULT_FLAGS = 0;
    }
}
