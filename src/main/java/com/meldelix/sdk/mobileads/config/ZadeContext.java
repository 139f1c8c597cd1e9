/*
 * Bundles the user, Amazon prebid and EOS contexts into one immutable holder. It is built either
 * through the public constructor or through ZadeContextBuilder, which takes the user context up
 * front and the other two through chained setters before build. Both paths replace a null user
 * context with a new empty UserContext, so getUserContext never returns null. The other two
 * contexts stay null unless they are supplied.
 */
package com.meldelix.sdk.mobileads.config;

public class ZadeContext {

    private final UserContext mUserContext;
    private final AmazonPrebidContext mAmazonPrebidContext;
    private final EOSContext mEOSContext;

    /**
     * Copies the builder's fields without null checks, because the builder constructor has already
     * defaulted the user context.
     */
    private ZadeContext(ZadeContextBuilder builder){
        this.mUserContext = builder.mUserContext;
        this.mAmazonPrebidContext = builder.mAmazonPrebidContext;
        this.mEOSContext = builder.mEOSContext;
    }

    public ZadeContext(UserContext userContext, AmazonPrebidContext amazonPrebidContext, EOSContext eosContext) {
        this.mUserContext = (userContext==null) ? new UserContext() : userContext;
        this.mAmazonPrebidContext = amazonPrebidContext;
        this.mEOSContext = eosContext;
    }

    public UserContext getUserContext(){
        return mUserContext;
    }

    public AmazonPrebidContext getAmazonPrebidContext(){
        return mAmazonPrebidContext;
    }

    public EOSContext getEOSContext(){
        return mEOSContext;
    }

    public static class ZadeContextBuilder{

        private final UserContext mUserContext;
        private AmazonPrebidContext mAmazonPrebidContext;
        private EOSContext mEOSContext;

        public ZadeContextBuilder(UserContext userContext){
            this.mUserContext = (userContext==null) ? new UserContext() : userContext;
        }

        public ZadeContextBuilder setAmazonPrebidContext(AmazonPrebidContext amazonPrebidContext){
            this.mAmazonPrebidContext = amazonPrebidContext;
            return this;
        }

        public ZadeContextBuilder setEOSContext(EOSContext eosContext){
            this.mEOSContext = eosContext;
            return this;
        }

        public ZadeContext build(){
            return new ZadeContext(this);
        }

    }

}
