package net.jaldelia.android.hmas;

/**
 * Adds nothing of its own; all behaviour is inherited from BaseActivity.
 */
public class HMasActivity extends BaseActivity
{
}
