package com.galnedor.P2PCam264;

/**
 * A view's recording file; RealPlayActivity.Info only keeps the field.
 */
public class FileOperation {
}
