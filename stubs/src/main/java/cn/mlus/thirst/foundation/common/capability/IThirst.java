// Stand-in for Thirst Was Reclaimed's IThirst: a player's thirst level (0-20).
package cn.mlus.thirst.foundation.common.capability;

public interface IThirst {
    int getThirst();

    void setThirst(int thirst);
}
