package com.cytaren.demeter;

/**
 * Parameters handed to the perceptron natives of PerceptronJniHelper (train, predict). Only the
 * native side reads them; no Java code sets any.
 */
public class PerceptronParams
{
}
