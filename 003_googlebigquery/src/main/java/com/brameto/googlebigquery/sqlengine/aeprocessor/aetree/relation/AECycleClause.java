package com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.relation;

import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENode;

/**
 * Ansi cycle clause expression. This class does not implement logic for processing the cycle clause.
 */
public abstract class AECycleClause implements IAENode
{
}
