/*
 * Thread that runs one SQM action against the shared ACA diagnostic helper: CREATE builds a record
 * from the given migration, UPLOAD sends pending records, and any other action does nothing.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.aca.AcaMigration;
import com.sollevel.device.NamedThread;

public class AcaMigrationRecordCreator extends NamedThread {

    final SqmHelper.RecordAction operation;
    private AcaMigration migration;
    private Context context;

    /**
     * Leaves migration null, which suits UPLOAD; with CREATE the record would carry an empty
     * payload.
     */
    public AcaMigrationRecordCreator(SqmHelper.RecordAction operation, Context context) {
        super("OM.AcaMigrationRecordCreator");
        this.operation = operation;
        this.context = context;
    }

    public AcaMigrationRecordCreator(SqmHelper.RecordAction action, AcaMigration migration, Context context) {
        super("OM.AcaMigrationRecordCreator");
        this.operation = action;
        this.migration = migration;
        this.context = context;
    }

    @Override
    public void run() {
        if (operation == SqmHelper.RecordAction.CREATE)
            AcaDiagnosticHelper.getInstance(context).createACADiagnosticRecord(migration);
        else if (operation == SqmHelper.RecordAction.UPLOAD)
            AcaDiagnosticHelper.getInstance(context).sendAcaDigRecords();
    }
}
