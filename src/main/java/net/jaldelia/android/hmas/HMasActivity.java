package net.jaldelia.android.hmas;

/**
 * Adds nothing of its own; all behaviour is inherited from GameActivity.
 */
public class HMasActivity extends GameActivity
{
}
