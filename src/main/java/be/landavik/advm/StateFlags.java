/*
 * Holds a file index with a state flag, plus a separate active flag. reset(), which the
 * constructor also calls, restores -1 and false.
 */
package be.landavik.advm;

public class StateFlags
{
	private int m_FileIndex;
	private boolean m_State;
	private boolean m_IsActive;
	public StateFlags()
	{
		reset();
	}
	public void reset()
	{
		m_FileIndex = -1;
		m_State = false;
		m_IsActive = false;
	}
	public void markPlaying(int number, boolean state)
	{
		m_FileIndex = number;
		m_State = state;
	}
	public void setActive(boolean isActive)
	{
		m_IsActive = isActive;
	}
	public boolean isActive()
	{
		return m_IsActive;
	}
}
