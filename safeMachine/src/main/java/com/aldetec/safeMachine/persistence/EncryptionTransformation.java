/*
 * Describes a cipher choice by rank, display name, algorithm, transformation string and optional
 * provider, and creates fresh parameters for it.
 */
package com.aldetec.safeMachine.persistence;

public interface EncryptionTransformation {

    public static final int RANK_HIGH = 1;
    public static final int RANK_MEDIUM = 2;
    public static final int RANK_LOW = 3;

    public int getRank();
    
    public String getDisplayName();
    
    public String getAlgorithm();
    
    public String getTransformation();

    public String getProvider();
    
    public SafeEncryptionParameters generateParameters();

}
