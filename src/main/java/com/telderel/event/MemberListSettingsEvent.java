package com.telderel.event;

//==================================================================================================
//     Asks the member list to open its filter settings
//==================================================================================================
public class MemberListSettingsEvent
{
}
