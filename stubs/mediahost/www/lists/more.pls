[playlist]
NumberOfEntries=2
File1=http://audio.example.test:8421/files/remote.mp3
Title1=Dan Rivers - Remote Song
Length1=1
File2=http://audio.example.test:8421/files/extra.mp3
Title2=Dan Rivers - Extra Song
Length2=1
Version=2
