' The processes of this Windows host, for EgAppPid: one line each, fields separated by #~#:
' command line (or image name), process id, owner, page file use and its peak (KB), virtual
' size and its peak (bytes), handles, threads.
Option Explicit
Dim wmi, process, owner, domain, name
Set wmi = GetObject("winmgmts:{impersonationLevel=impersonate}!\\.\root\cimv2")
For Each process In wmi.ExecQuery("SELECT * FROM Win32_Process")
    owner = "-"
    domain = ""
    If process.GetOwner(owner, domain) <> 0 Then owner = "-"
    name = process.CommandLine
    If IsNull(name) Or name = "" Then name = process.Name
    WScript.Echo name & "#~#" & process.ProcessId & "#~#" & owner & "#~#" & process.PageFileUsage & "#~#" & _
        process.PeakPageFileUsage & "#~#" & process.VirtualSize & "#~#" & process.PeakVirtualSize & "#~#" & _
        process.HandleCount & "#~#" & process.ThreadCount
Next
