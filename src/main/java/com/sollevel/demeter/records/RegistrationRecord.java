package com.sollevel.demeter.records;

/**
 * Super Class for MobileRecords Instances of this class are created by using
 * its Builder
 *
 */
public abstract class RegistrationRecord extends Record2
{
    protected boolean registered;

    public RegistrationRecord(RegistrationRecordBuilder b)
    {

        super(b);
        // Defaults to false when addRegValue is never called.
        registered = b.regValue;
    }

    public static abstract class RegistrationRecordBuilder extends Record2.Builder
    {

        private boolean regValue = false;

        /**
         * Package-private, so only builders in this package can extend it.
         */
        RegistrationRecordBuilder()
        {
        };

        public RegistrationRecordBuilder addRegValue(boolean regValue)
        {
            this.regValue = regValue;
            return this;
        }
    }

}
