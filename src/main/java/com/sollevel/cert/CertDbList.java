package com.sollevel.cert;

import java.util.ArrayList;

/**
 * List of CertDb
 */
public class CertDbList extends ArrayList<CertDb> {}
