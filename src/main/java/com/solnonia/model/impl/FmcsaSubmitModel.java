/*
 * Holds the five string values of one submission as an immutable object that can only be made
 * through its nested Builder. Callers set any subset of fields on the Builder in any order, then
 * call build(), which copies the current values into a new instance. Fields never set arrive as
 * null, and nothing checks that any field is present.
 */
package com.solnonia.model.impl;

public class FmcsaSubmitModel {

    private final String comment;
    private final String eldIdentifier;
    private final String eldFilename;
    private final String eldFileContent;
    private final String eldRegistrationId;

    /**
     * Copies each value once, so setter calls made on the same Builder after build() leave this
     * instance unchanged.
     */
    private FmcsaSubmitModel(Builder builder) {
        this.comment = builder.comment;
        this.eldIdentifier = builder.eldIdentifier;
        this.eldFilename = builder.eldFilename;
        this.eldFileContent = builder.eldFileContent;
        this.eldRegistrationId = builder.eldRegistrationId;
    }

    public static class Builder {
        private String comment;
        private String eldIdentifier;
        private String eldFilename;
        private String eldFileContent;
        private String eldRegistrationId;

        public Builder setComment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder setEldIdentifier(String eldIdentifier) {
            this.eldIdentifier = eldIdentifier;
            return this;
        }

        public Builder setEldFilename(String eldFilename) {
            this.eldFilename = eldFilename;
            return this;
        }

        public Builder setEldFileContent(String eldFileContent) {
            this.eldFileContent = eldFileContent;
            return this;
        }

        public Builder setEldRegistrationId(String eldRegistrationId) {
            this.eldRegistrationId = eldRegistrationId;
            return this;
        }

        public FmcsaSubmitModel build() {
            return new FmcsaSubmitModel(this);
        }

    }

}
